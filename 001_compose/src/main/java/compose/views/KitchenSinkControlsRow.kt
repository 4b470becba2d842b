/*
 * Shows a three-way theme toggle whose labels come from a string table built once when the object
 * is initialised. The selected theme lives in remembered Compose state, and selecting a button
 * writes the new value back into that state.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.datamodel.Theme

import compose.jewel.ToggleButtonGroup
import compose.jewel.ToggleButtonItem

object KitchenSinkControlsRow {
    // Encoded string table, decoded once when the object is initialised.
    private val strings: Array<String?> = decodeTable()

    @Composable
    operator fun invoke(scope: RowScope) {
        // The state survives recomposition and starts at Light. Calling setSelected replaces the
        // value and triggers recomposition.
        val (selected, setSelected) = remember { mutableStateOf(Theme.Light) }

        // The list is rebuilt on every composition, and each item pairs a theme with a label from
        // the table.
        val items = listOf(
            ToggleButtonItem(Theme.Light, strings[0]),
            ToggleButtonItem(Theme.Auto, strings[1]),
            ToggleButtonItem(Theme.Dark, strings[3])
        )

        ToggleButtonGroup(
            selected = selected,
            items = items,
            onSelect = { newSelection ->
                setSelected(newSelection)
            }
        )
    }

    // Reads length-prefixed chunks from two data blocks, each decoded with its own key.
    private fun decodeTable(): Array<String?> {
        val table = arrayOfNulls<String>(6)
        var index = 0
        var data = ""
        var length = "".length
        var chunk = 5
        var offset = -1
        var key = 103
        var secondBlock = false
        while (true) {
            // This skips the length character. Because offset starts at -1, the first read begins
            // at index 0.
            offset++
            val part = data.substring(offset, offset + chunk)
            table[index++] = decode(key, scramble(part))
            offset += chunk
            if (offset < length) {
                // The character code just after a chunk gives the next chunk's length.
                chunk = data[offset].code
                continue
            }
            // The loop stops only after the second block is used up; otherwise it switches to the
            // second block's key and first length.
            if (secondBlock) {
                break
            }
            data = ""
            length = "".length
            chunk = 33
            offset = -1
            key = 41
            secondBlock = true
        }
        return table
    }

    private fun scramble(text: String): CharArray {
        val chars = text.toCharArray()
        // Only one-character chunks get this extra XOR with 0x2e. Longer chunks are returned
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            // Masks repeat every seven positions, so position 7 uses the same mask as position 0.
            val mask = when (position % 7) {
                0 -> 99
                1 -> 45
                2 -> 97
                3 -> 8
                4 -> 39
                5 -> 53
                else -> 46
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        // Equal decoded strings share one pooled instance.
        return String(chars).intern()
    }
}
