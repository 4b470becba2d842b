/*
 * Describes shortcuts as an AWT key code plus modifier flags and defines the window's shortcuts.
 * matches tests a Compose key event against one shortcut, and getHotkey spells the shortcut out
 * for tooltips. Both use Meta on macOS and Ctrl elsewhere for the primary flag.
 */
package compose.navigation

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import com.jetbrains.toolbox.OS
import java.awt.event.KeyEvent.VK_COMMA
import java.awt.event.KeyEvent.VK_DOWN
import java.awt.event.KeyEvent.VK_ESCAPE
import java.awt.event.KeyEvent.VK_K
import java.awt.event.KeyEvent.VK_Q
import java.awt.event.KeyEvent.VK_R
import java.awt.event.KeyEvent.VK_U
import java.awt.event.KeyEvent.VK_UP
import java.awt.event.KeyEvent.getKeyText

/**
 * A key of the window with its modifiers. [primary] is the platform's shortcut modifier: Command on macOS,
 * Ctrl elsewhere.
 */
class Hotkey(
    val keyCode: Int,
    val primary: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
) {
    /**
     * Every modifier must match exactly, so a missing modifier fails and so does an extra one.
     * Example: Hotkey(VK_U, primary = true) does not match Ctrl+Shift+U, which belongs to
     * updateToolbox.
     */
    fun matches(event: KeyEvent): Boolean =
        event.key.nativeKeyCode == keyCode &&
            (if (OS.isMac) event.isMetaPressed else event.isCtrlPressed) == primary &&
            event.isShiftPressed == shift &&
            event.isAltPressed == alt

    /** The hotkey as the platform writes it, e.g. "Ctrl+Shift+U". */
    fun getHotkey(): String = listOfNotNull(
        if (primary) getKeyText(if (OS.isMac) java.awt.event.KeyEvent.VK_META else java.awt.event.KeyEvent.VK_CONTROL) else null,
        if (shift) getKeyText(java.awt.event.KeyEvent.VK_SHIFT) else null,
        if (alt) getKeyText(java.awt.event.KeyEvent.VK_ALT) else null,
        getKeyText(keyCode),
    ).joinToString("+")
}

val navigateBack = Hotkey(VK_ESCAPE)
val navigateToSettings = Hotkey(VK_COMMA, primary = true)
val navigateToKitchenSink = Hotkey(VK_K, primary = true, shift = true)
val checkForUpdates = Hotkey(VK_R, primary = true)
val quitApp = Hotkey(VK_Q, primary = true)
val dragUp = Hotkey(VK_UP)
val dragDown = Hotkey(VK_DOWN)
/**
 * UpdateSelectedTool and updateToolbox share VK_U and differ only in shift. Since matches also
 * compares the shift state, one key press matches at most one of them.
 */
val UpdateSelectedTool = Hotkey(VK_U, primary = true)
val updateToolbox = Hotkey(VK_U, primary = true, shift = true)
