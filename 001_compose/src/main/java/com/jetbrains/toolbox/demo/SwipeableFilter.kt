package com.jetbrains.toolbox.demo

import androidx.compose.material.SwipeableState

internal object SwipeableFilter : (childInstance: Any) -> Boolean {

  override fun invoke(childInstance: Any): Boolean {
    return childInstance !is SwipeableState<*>
  }
}
