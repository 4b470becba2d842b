/*
 * Registers keyboard shortcuts on an ApplicationWindow and appends each returned Shortcut to a
 * list the caller supplies, so the caller keeps every handle made through this scope. The Key
 * overload turns a Compose key into a Hotkey through its native key code.
 */
package unnamed

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import compose.ApplicationWindow
import compose.Shortcut
import compose.navigation.Hotkey

class ShortcutSubscriptionScope(
    private val shortcuts: MutableList<Shortcut>,
    private val window: ApplicationWindow
) 
{
    fun addShortcut(key: Key, onPreviewEvent: Boolean = true, action: () -> Unit) {

        shortcuts.add(
            window.addShortcut(Hotkey(key.nativeKeyCode.toInt()), onPreviewEvent, action)
        )
    }

    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = true, action: () -> Unit) {

        shortcuts.add(window.addShortcut(hotkey, onPreviewEvent, action))
    }
}
