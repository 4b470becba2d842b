/*
 * Builds the Icon.Checkmark vector lazily and caches it in a private field, so the path is built
 * at most once per cache miss. The icon name is read from a table decoded at file initialization:
 * each length-prefixed entry is cut from a packed string, lightly transformed by toChars, and then
 * XOR-decoded with a per-file key and a 7-entry mask cycle.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

public val Icon.Checkmark: ImageVector
  public get() {
        val currentValue = _checkmark
        if (currentValue != null) return currentValue

        // This icon uses entry 0 of the decoded table.
        val result = ImageVector.Builder(name = decodedStrings[0],
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 24.0f,
                viewportHeight = 24.0f)
        .apply {
            // The outline traces a check mark's border as a closed polygon. Each arm's end edge,
            // for example (2.293, 14.291) to (3.707, 12.877), is about 1.414 × √2 = 2 units long,
            // so the stroke reads as 2 units thick.
            path(
                fill = SolidColor(Color(0xFF19191C)),
                strokeLineWidth = 0.0f,
                pathFillType = PathFillType.EvenOdd
            ) {
                moveTo(8.416f, 20.414f)
                lineTo(2.293f, 14.291f)
                lineTo(3.707f, 12.877f)
                lineTo(8.416f, 17.586f)
                lineTo(21.209f, 4.793f)
                lineTo(22.623f, 6.207f)
                lineTo(8.416f, 20.414f)
                close()
            }
        }
        .build()

        _checkmark = result
        return result
    }

/**
 * This cache is null until Icon.Checkmark is first read.
 */
private var _checkmark: ImageVector? = null

// Encoded string table: entries follow each other, each one after the first prefixed by its length
private val decodedStrings: Array<String> = run {
    val encoded = ""
    val table = arrayOfNulls<String>(2)
    var index = 0
    // This sets the length of the first entry; later lengths come from the prefix character that
    // follows each entry.
    var chunkLength = '\t'.code
    var offset = -1
    while (true) {
        offset++
        table[index++] = decode(20, toChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= encoded.length) break
        chunkLength = encoded[offset].code
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    // Single-character entries get an extra XOR with their own constant before decode; other
    // entries pass through untouched.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4d).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 99
            1 -> 49
            2 -> 116
            3 -> 38
            4 -> 55
            5 -> 70
            else -> 77
        }
        // Each character is XORed with key xor mask, so applying the same call twice restores the
        // input.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
