/*
 * Renders a localized link button that clears the hotkey by calling the change callback with an
 * empty string. The button label is read from a string table that the companion object decodes
 * once when the class loads. The click handler is remembered per callback, so recomposition reuses
 * it until the callback changes.
 */
package compose.components.form

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import compose.components.LinkButton

import org.xnap.commons.i18n.I18n

internal class HotkeyInputDescriptionLink(private val i18n: I18n, private val onValueChange: (String) -> Unit) {

    @Composable
    operator fun invoke(scope: RowScope) {
        LinkButton(
            label = i18n.tr(STRINGS[0]),
            onClick = remember(onValueChange) {
                linkAction(onValueChange)
            }
        )
    }

    private companion object {
        // Packed string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = unpackStringTable()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStringTable(): Array<String> {
            val table = arrayOfNulls<String>(4)
            // Fills slots from 0 and returns the next free index, so the second batch is written
            // after the first; each batch has its own key and first length.
            val count = unpackStrings("", 40, 6, table, 0)
            unpackStrings("", 93, 37, table, count)
            return table as Array<String>
        }

        // Each entry is preceded by a char holding its length; the first length is given
        private fun unpackStrings(packed: String, key: Int, firstLength: Int, table: Array<String?>, start: Int): Int {
            // pos starts at -1 so the first increment lands on 0, where the first entry has no
            // length char before it; after that, each increment skips the length char that pos was
            // left on.
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = decodeString(key, decodeChars(packed.substring(pos, pos + length)))
                pos += length
                // Stops once the cursor reaches or passes the end; the returned count is one past
                // the last slot written.
                if (pos >= packed.length) return count
                length = packed[pos].code
            }
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-char entries get this extra XOR, applied before the shared per-index
            // mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions and is combined with the batch key, so index
                // 8 is decoded with the same value as index 1.
                val mask = when (index % 7) {
                    0 -> 78
                    1 -> 105
                    2 -> 61
                    3 -> 112
                    4 -> 48
                    5 -> 114
                    else -> 58
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded entries share one String instance.
            return String(chars).intern()
        }
    }
}

/**
 * Builds the click handler given to LinkButton; clearing through the callback lets the owner reset
 * the stored hotkey.
 */
private fun linkAction(onValueChange: (String) -> Unit): () -> Unit = {
    onValueChange("")
}
