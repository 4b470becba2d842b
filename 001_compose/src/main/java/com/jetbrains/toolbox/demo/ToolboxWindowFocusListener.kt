/*
 * Turns AWT focus changes into shown or hidden callbacks: in window mode, focus gains report
 * showing; otherwise, focus losses report hiding.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

class ToolboxWindowFocusListener(
  private val windowMode: Boolean,
  private val onWindowShown: (ComposeWindow) -> Unit,
  private val onWindowHidden: (ComposeWindow) -> Unit
) : WindowFocusListener {

  /**
   * Only gates the hide callback; focus gains still fire when false.
   */
  var enabled = true

  override fun windowGainedFocus(e: WindowEvent) {
    if (windowMode) {
      onWindowShown(e.window as ComposeWindow)
    }
  }

  override fun windowLostFocus(e: WindowEvent) {
    if (!windowMode && enabled) {
      onWindowHidden(e.window as ComposeWindow)
    }
  }
}
