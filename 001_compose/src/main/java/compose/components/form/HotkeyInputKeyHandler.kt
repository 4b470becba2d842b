/*
 * Consumes every key event for the hotkey field and rewrites the displayed shortcut from it. Only
 * key presses that carry a char or an action key report the shortcut to the callback. When the
 * result is empty, the display falls back to the last committed value.
 */
package compose.components.form

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

import java.awt.event.KeyEvent

internal class HotkeyInputKeyHandler(
    private val onValueChange: (String) -> Unit,
    private val value: String,
    private val state: MutableState<String>
) : (ComposeKeyEvent) -> Boolean {

    override fun invoke(event: ComposeKeyEvent): Boolean {
        return handleKey(event.nativeKeyEvent as KeyEvent)
    }

    fun handleKey(event: KeyEvent): Boolean {
        state.value = convertToShortcut(event)

        if (event.id == KeyEvent.KEY_PRESSED && (event.isActionKey || event.keyChar != KeyEvent.CHAR_UNDEFINED)) {
            this.onValueChange(state.value)
        }

        if (state.value.isEmpty()) {
            state.value = value
        }

        return true
    }
}
