/*
 * Lazily builds the Icon.Clear vector, an X shape on a 24 by 24 viewport, and caches it so later
 * reads skip the builder. Its name comes from a table decoded during file initialization. In that
 * table, entries are read in sequence from a packed string using length prefixes, then passed
 * through toChars and decode, which XORs each character with a key combined with a position-based
 * mask.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

public val Icon.Clear: ImageVector
  public get() {
        val currentValue = _clear
        if (currentValue != null) return currentValue

        // The name is entry 0 of the decoded table.
        val result = ImageVector.Builder(name = decodedStrings[0],
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 24.0f,
                viewportHeight = 24.0f)
        .apply {
            // Twelve points outline both diagonals of the X as one polygon. Each inner corner sits
            // 1.414 from the centre (12, 12), for example (12.0, 10.586), and each arm end, such
            // as (19.707, 5.707) to (18.293, 4.293), is 2 units across.
            path(
                fill = SolidColor(Color(0xFF19191C)),
                strokeLineWidth = 0.0f,
                pathFillType = PathFillType.EvenOdd
            ) {
                moveTo(19.707f, 5.707f)
                lineTo(18.293f, 4.293f)
                lineTo(12.0f, 10.586f)
                lineTo(5.707f, 4.293f)
                lineTo(4.293f, 5.707f)
                lineTo(10.586f, 12.0f)
                lineTo(4.293f, 18.293f)
                lineTo(5.707f, 19.707f)
                lineTo(12.0f, 13.414f)
                lineTo(18.293f, 19.707f)
                lineTo(19.707f, 18.293f)
                lineTo(13.414f, 12.0f)
                lineTo(19.707f, 5.707f)
                close()
            }
        }
        .build()

        _clear = result
        return result
    }

/**
 * This is the cached Icon.Clear vector, null until the first getter call.
 */
private var _clear: ImageVector? = null

// Encoded string table: entries follow each other, each one after the first prefixed by its length
private val decodedStrings: Array<String> = run {
    val encoded = ""
    val table = arrayOfNulls<String>(2)
    var index = 0
    // This is the fixed length of the first entry, which has no prefix character.
    var chunkLength = '\u0005'.code
    var offset = -1
    while (true) {
        offset++
        table[index++] = decode(31, toChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= encoded.length) break
        chunkLength = encoded[offset].code
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    // The extra XOR applies only when the entry is a single character.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1d).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 116
            1 -> 99
            2 -> 124
            3 -> 74
            4 -> 44
            5 -> 23
            else -> 29
        }
        // The mask depends on i % 7, so characters 0 and 7 share mask 116, while the key stays the
        // same for the whole entry.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
