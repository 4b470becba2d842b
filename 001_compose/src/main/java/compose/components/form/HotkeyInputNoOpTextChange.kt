/*
 * Discards text edits, so only key handling changes the hotkey field.
 */
package compose.components.form

import androidx.compose.ui.text.input.TextFieldValue

internal object HotkeyInputNoOpTextChange: (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) = Unit
}
