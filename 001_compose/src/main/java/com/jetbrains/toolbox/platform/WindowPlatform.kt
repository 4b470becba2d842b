package com.jetbrains.toolbox.platform

import androidx.compose.ui.awt.ComposeWindow
import com.jetbrains.toolbox.OS

/**
 * Sets what the platform needs on the window: on macOS the tray popup ([windowMode] off) shows its content over
 * the whole frame without a title bar, while the ordinary window keeps its title.
 */
fun setupWindowPlatformSpecific(window: ComposeWindow, windowMode: Boolean) {
    if (OS.isMac) {
        window.rootPane.putClientProperty("apple.awt.fullWindowContent", !windowMode)
        window.rootPane.putClientProperty("apple.awt.transparentTitleBar", !windowMode)
        window.rootPane.putClientProperty("apple.awt.windowTitleVisible", windowMode)
    }
}
