package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

/**
 * The system-wide hotkey that shows or hides the window (for [trayIcon]'s window): [setHotkey] takes the
 * hotkey of the settings, an empty one turns it off.
 *
 * Stand-in: catching a key press outside the program's own windows needs a native keyboard hook of the
 * operating system, which this build does not have, and the hotkey text names its modifiers by hidden
 * strings. It keeps the hotkey and never calls [action].
 */
class GlobalHotkey(
    private val trayIcon: TrayIcon,
    private val action: () -> Unit,
) {
    @Volatile
    private var hotkey: String = ""

    fun setHotkey(value: String) {
        if (value == hotkey) return
        hotkey = value
        Logger.info { "Global hotkey set (no native keyboard hook in this build): '$value'" }
    }
}
