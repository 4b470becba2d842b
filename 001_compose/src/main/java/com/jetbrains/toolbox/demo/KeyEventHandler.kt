/*
 * Adapts a ComposeApplicationWindow into a key-event function that forwards each event to
 * onKeyEvent.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.input.key.KeyEvent

internal class KeyEventHandler(private val receiver: ToolboxWindow.ComposeApplicationWindow) : (KeyEvent) -> Boolean {

  override fun invoke(keyEvent: KeyEvent): Boolean {
    return receiver.onKeyEvent(keyEvent)
  }
}
