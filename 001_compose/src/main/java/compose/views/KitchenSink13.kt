/*
 * Shows three radio buttons whose labels come from a list decoded once, when the object is
 * initialized. The selection is held in remembered state that starts at the first item's value and
 * is replaced by each change the group reports. The labels come from readChunks, which slices each
 * blob into chunks; unmask and then decode turn every chunk into a string, and the strings are
 * appended in order.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import jewel.RadioButtonGroup
import jewel.RadioItem
import unnamed.WARNING_TEXT_COLOR

internal object KitchenSink13 {
    private val labels: List<String> = decodeLabels()

    @Composable
    operator fun invoke(rowScope: RowScope) {
        val radioButtons = listOf(
            RadioItem(labels[4], "", labels[6]),
            RadioItem(labels[0], "", labels[3], WARNING_TEXT_COLOR.current()),
            RadioItem(labels[7], "", labels[1], enabled = false),
        )

        // Remember keeps the choice across recompositions instead of resetting it to the first
        // item each time.
        val selectedItem = remember { mutableStateOf(radioButtons[0].value) }

        RadioButtonGroup(
            items = radioButtons,
            selectedItemValue = selectedItem.value,
            onSelectedItemChange = { selectedItem.value = it },
        )
    }

    // Strings are stored scrambled in two blobs; each chunk after the first is preceded by a character holding its length.
    private fun decodeLabels(): List<String> {
        val result = ArrayList<String>(9)
        readChunks("", 6, 31, result)
        readChunks("", 15, 82, result)
        return result
    }

    private fun readChunks(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var length = firstLength
        // Starting at -1 makes the increment at the top of the loop give 0 for the first chunk and
        // skip the length character before each later one.
        var index = -1
        while (true) {
            index++
            out.add(decode(key, unmask(blob.substring(index, index + length))))
            index += length
            if (index >= blob.length) return
            length = blob[index].code
        }
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x75).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 82
                1 -> 80
                2 -> 81
                3 -> 51
                4 -> 20
                5 -> 55
                else -> 117
            }
            // The mask repeats every seven positions; with key 31 and mask 82, the character is
            // XORed with 31 xor 82 = 77.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
