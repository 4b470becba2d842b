/*
 * Turns a GraphicsConfiguration into text by returning its bounds rectangle's string form.
 */
package com.jetbrains.toolbox.demo

import java.awt.GraphicsConfiguration

internal object BoundsFormatter : (GraphicsConfiguration) -> CharSequence {
  override fun invoke(config: GraphicsConfiguration): CharSequence {
    return config.bounds.toString()
  }
}
