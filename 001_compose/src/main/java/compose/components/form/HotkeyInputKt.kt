/*
 * Composes a hotkey field that shows the shortcut typed into it rather than edited text. A preview
 * key handler catches events before the text field sees them and writes them into a local state
 * seeded from value. The field displays that state, reformatted on macOS, with the cursor at its
 * end. A description with a clear link fades in only while value is non-empty. Modifier names and
 * key labels come from a string table decoded once at file load.
 */
package compose.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.demo.LocalI18n

import compose.components.decorations.FadeInOut
import compose.components.decorations.defaultTween

import java.awt.event.KeyEvent

import jewel.Input

// Packed string table, decoded once when this file is loaded
private val STRINGS: Array<String> = unpackStringTable()

@Composable
fun HotkeyInput(
    value: String,
    onValueChange: ((String) -> Unit),
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isErrorValue: Boolean = false
) {
    val i18n = LocalI18n.current
    // Keyed on value, so a change from outside resets what is displayed and drops any uncommitted
    // keystrokes.
    val state = remember(value) { mutableStateOf(value) }

    Field(
        modifier = Modifier.animateContentSize(defaultTween()),
        description = {
            FadeInOut(value.isNotEmpty()) {
                HotkeyInputDescription(i18n, onValueChange)(this)
            }
        },
        content = {
            Input(
                beautifyShortcut(state.value).let { TextFieldValue(it, TextRange(it.length)) },
                onTextChange = HotkeyInputNoOpTextChange,
                modifier = modifier.onPreviewKeyEvent(
                    remember(state, onValueChange, value) { HotkeyInputKeyHandler(onValueChange, value, state) }
                ),
                enabled = enabled,
                readOnly = readOnly,
                label = label,
                isError = isErrorValue
            )
        }
    )
}

fun convertToShortcut(e: KeyEvent): String {
    val list = mutableListOf<CharSequence>()

    // Modifiers are appended in a fixed order for each platform, whatever order they were pressed
    // in; AltGraph is checked only off macOS.
    if (OS.isMac()) {
        if (e.isControlDown) list += STRINGS[20]
        if (e.isAltDown) list += STRINGS[9]
        if (e.isShiftDown) list += STRINGS[11]
        if (e.isMetaDown) list += STRINGS[18]
    } else {
        if (e.isControlDown)  list += STRINGS[13]
        if (e.isMetaDown)  list += STRINGS[7]
        if (e.isShiftDown) list += STRINGS[6]
        if (e.isAltDown) list += STRINGS[1]
        if (e.isAltGraphDown) list += STRINGS[19]
    }

    // A key that carries a char ends the shortcut with its key code read as a char. Letters are
    // uppercased and escape is mapped to a table entry. For example, Shift with the A key yields
    // the shift entry followed by "A".
    if (e.keyChar != KeyEvent.CHAR_UNDEFINED) {
        val code = e.keyCode.toChar()
        list += when {
            code.isLetter() -> code.uppercaseChar().toString()
            code == '\u001b' -> STRINGS[10]
            else -> code.toString()
        }
        return list.joinToString(separator = "")
    }

    // Action keys such as arrows have no char, so AWT's key text names them; a lone modifier press
    // returns only the modifier names.
    if (e.isActionKey) {
        list += KeyEvent.getKeyText(e.keyCode)
    }

    return list.joinToString(separator = "")
}

@Composable
private fun beautifyShortcut(shortcut: String): String {
    // Empty input is returned unchanged, so the field shows nothing.
    if (shortcut.isEmpty()) return shortcut

    // Off macOS the stored text is shown as is; on macOS a chain of table-based replacements
    // rewrites it for display.
    return when {
        !OS.isMac() -> shortcut
        else -> shortcut.replace("", "")
            .replace(STRINGS[7], "")
            .replace(STRINGS[21], "")
            .replace(STRINGS[6], "")
            .replace(STRINGS[0], "")
            .replace(STRINGS[13], "")
            .replace(STRINGS[1], "")
            .replace(STRINGS[2], "")
            .replace(STRINGS[17], "")
            .replace(STRINGS[5], "")
            .replace(STRINGS[15], "")
            .replace(STRINGS[16], "")
            .replace(STRINGS[4], "")
    }
}

@Suppress("UNCHECKED_CAST")
private fun unpackStringTable(): Array<String> {
    // The cast to a non-null array assumes that both batches together write every one of these
    // slots.
    val table = arrayOfNulls<String>(23)
    val count = unpackStrings("", 10, 8, table, 0)
    unpackStrings("", 30, 3, table, count)
    return table as Array<String>
}

// Each entry is preceded by a char holding its length; the first length is given
private fun unpackStrings(packed: String, key: Int, firstLength: Int, table: Array<String?>, start: Int): Int {
    // pos starts at -1 so the first entry is read from 0; each later increment skips the length
    // char that pos was left on.
    var count = start
    var length = firstLength
    var pos = -1
    while (true) {
        pos++
        table[count++] = decodeString(key, decodeChars(packed.substring(pos, pos + length)))
        pos += length
        if (pos >= packed.length) return count
        length = packed[pos].code
    }
}

private fun decodeChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // Only single-char entries get this extra XOR, applied before the per-index mask.
        chars[0] = (chars[0].code xor 0x18).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask repeats every 7 positions and is XORed with the batch key, so index 7 decodes
        // like index 0.
        val mask = when (index % 7) {
            0 -> 99
            1 -> 83
            2 -> 114
            3 -> 70
            4 -> 9
            5 -> 99
            else -> 24
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning lets equal table entries share one instance.
    return String(chars).intern()
}
