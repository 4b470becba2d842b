/*
 * Shows a spaced row holding a select and a dropdown whose labels come from a private 16-entry
 * string table. The table is built in the init block, when the object is first accessed: each blob
 * is walked as length-prefixed segments, and decodeString turns each segment into text with a
 * position-dependent XOR.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import jewel.Dropdown
import jewel.DropdownItem
import jewel.Select
import jewel.unit

internal object ControlsRowContent {

    @Composable
    operator fun invoke(scope: RowScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.unit)) {
            val a1 = decodedStrings
            val items = listOf(
                DropdownItem(a1[11], a1[4]),
                DropdownItem(a1[0], ""),
                DropdownItem(a1[8], ""),
                DropdownItem(a1[10], "")
            )
            // remember keeps the selection across recompositions, starting at the first item's
            // value; the callback on the next line writes back into it so the Select redraws.
            var selected by remember { mutableStateOf(items[0].value) }
            Select(items, selected, { selected = it })
            val b1 = decodedStrings
            Dropdown(
                listOf(
                    DropdownItem(b1[3], ""),
                    DropdownItem(b1[6], ""),
                    DropdownItem(b1[2], "")
                ),
                { }
            ) { }
        }
    }

    private val decodedStrings: Array<String>

    // Builds the string table from two length-prefixed encoded blobs.
    init {
        val result = Array(16) { "" }
        var idx = 0
        var currEncryptedString = ""
        var length = currEncryptedString.length
        // The key character's code is the length of the next segment; the first segment's length
        // comes from this starting value, not from the blob.
        var currDecryptionKey = '\u0006'
        var currEncryptedStringIdx = -1
        var currDecryptionKeyShift = 42
        var onSecondString = false
        while (true) {
            currEncryptedStringIdx++
            val encrypted =
                currEncryptedString.substring(currEncryptedStringIdx, currEncryptedStringIdx + currDecryptionKey.code)
            result[idx++] = decodeString(currDecryptionKeyShift, toCharArrayPadded(encrypted))
            // After a segment, the index lands on the character holding the next segment's length.
            // Reaching the end switches to the second blob, with its own starting length and shift
            // 21, and reaching that blob's end stops the loop.
            currEncryptedStringIdx += currDecryptionKey.code
            if (currEncryptedStringIdx < length) {
                currDecryptionKey = currEncryptedString[currEncryptedStringIdx]
                continue
            }
            if (onSecondString) {
                break
            }
            currEncryptedString = ""
            length = currEncryptedString.length
            currDecryptionKey = '!'
            currEncryptedStringIdx = -1
            currDecryptionKeyShift = 21
            onSecondString = true
        }
        decodedStrings = result
    }

    private fun decodeString(currDecryptionKeyShift: Int, data: CharArray): String {
        for (charIdx in data.indices) {
            // The per-character value repeats every 7 positions: position 9 gives 9 % 7 = 2 → 3,
            // so with shift 42 that character is XORed with 42 xor 3 = 41.
            val decryptionKeyShift = when (charIdx % 7) {
                0 -> 60
                1 -> 29
                2 -> 3
                3 -> 10
                4 -> 110
                5 -> 58
                else -> 3
            }
            data[charIdx] = (data[charIdx].code xor (currDecryptionKeyShift xor decryptionKeyShift)).toChar()
        }
        val decodedString = String(data)
        // intern returns the JVM's canonical instance, so equal decoded strings share one object.
        return decodedString.intern()
    }

    private fun toCharArrayPadded(str: String): CharArray {
        val data = str.toCharArray()

        // Segments of one character get an extra XOR with 3 before decoding.
        if (data.size < 2) {
            data[0] = (data[0].code xor 3).toChar()
        }
        return data
    }
}
