/*
 * Rejects SwipeableState instances, whatever their type argument, and accepts every other object.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.SwipeableState

internal object SwipeableFilter : (Any) -> Boolean {

  override fun invoke(childInstance: Any): Boolean {
    return childInstance !is SwipeableState<*>
  }
}
