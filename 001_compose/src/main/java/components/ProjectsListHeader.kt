/*
 * Draws the projects list header: a column header whose text is a table entry run through the i18n
 * translator, on the theme's surface colour. The two-slot table is unpacked once, on first use, by
 * the same segment loop and XOR helpers as the clone launcher, but with its own key and masks.
 */
package components

import androidx.compose.foundation.background
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.components.ColumnHeader
import org.xnap.commons.i18n.I18n

// Unpacks the length-prefixed, XOR-obfuscated string table.
private val labels: Array<String> = run {
    val packed = ""
    val strings = arrayOfNulls<String>(2)
    var count = 0
    var partLength = 20
    var start = -1
    while (true) {
        start++
        strings[count++] = decryptString(84, xorChars(packed.substring(start, start + partLength)))
        start += partLength
        if (start >= packed.length) break
        partLength = packed[start].code
    }
    @Suppress("UNCHECKED_CAST")
    strings as Array<String>
}

@Composable internal fun projectsListHeader(i18n: I18n, isSelected: Boolean) {
    ColumnHeader(
        i18n.tr(labels[1]),
        Modifier.background(MaterialTheme.colors.surface)
    )
}

private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x26).toChar()
    }
    return chars
}

private fun decryptString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 46
            1 -> 124
            2 -> 32
            3 -> 56
            4 -> 102
            5 -> 86
            else -> 38
        }
        // Each char is XORed with key XOR its position's mask.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
