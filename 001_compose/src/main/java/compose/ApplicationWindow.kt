package compose

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import compose.navigation.Hotkey
import java.awt.Frame

/** The window the UI is shown in, as the UI sees it: its native frame and its keyboard shortcuts. */
interface ApplicationWindow {
    val window: Frame?

    /** The native handle of the window. */
    val handle: Long

    /** Handlers of the key events that no shortcut takes, by event type. */
    val defaultKeyAction: MutableMap<KeyEventType, (KeyEvent) -> Boolean>

    /** Runs [action] (e.g. a native dialog) without the window hiding when it loses the focus. */
    fun preventWindowFocusLoss(action: () -> Unit)

    /** Runs [action] on [hotkey]; [onPreviewEvent] takes the key before the focused element sees it. */
    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = true, action: () -> Unit): Shortcut

    fun removeShortcut(shortcut: Shortcut)
}
