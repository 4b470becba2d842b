/*
 * Builds a 24 by 24 dp vector icon the first time the Icon.Blog extension is read, then keeps it
 * in a file-level cache so later reads return the same ImageVector. The icon's name comes from a
 * string table that is built once, when the file is initialized. Each table entry is cut out of a
 * packed string, passed through toChars and then decode, which XORs its characters and interns the
 * result.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

public val Icon.Blog: ImageVector
  public get() {
        // A non-null cache means an earlier call already built the icon, so the builder runs only
        // on a miss.
        val currentValue = _blog
        if (currentValue != null) return currentValue

        // The name is entry 1 of the decoded table. The viewport equals the dp size, so one path
        // unit draws as one dp.
        val result = ImageVector.Builder(name = decodedStrings[1],
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 24.0f,
                viewportHeight = 24.0f)
        .apply {
            // This is the outer arc band. It runs from (4.1, 4.0) down to 6.2, curves to (18.3,
            // 20.1), steps 2.2 units right to 20.5, and curves back to the start, giving a band
            // 2.2 units thick.
            path(
                fill = SolidColor(Color(0xFF19191C)),
                strokeLineWidth = 0.0f
            ) {
                moveTo(4.1f, 4.0f)
                verticalLineTo(6.2f)
                curveTo(11.6f, 6.8f, 17.5f, 12.7f, 18.3f, 20.1f)
                horizontalLineTo(20.5f)
                curveTo(19.7f, 11.5f, 12.8f, 4.6f, 4.1f, 4.0f)
                close()
            }
            // This is a smaller band of the same shape and the same 2.2 thickness, starting lower
            // at y 10.0 and ending at x 12.3 to 14.5.
            path(
                fill = SolidColor(Color(0xFF19191C)),
                strokeLineWidth = 0.0f
            ) {
                moveTo(4.1f, 10.0f)
                verticalLineTo(12.2f)
                curveTo(8.3f, 12.7f, 11.6f, 16.0f, 12.3f, 20.1f)
                horizontalLineTo(14.5f)
                curveTo(13.8f, 14.8f, 9.5f, 10.5f, 4.1f, 10.0f)
                close()
            }
            // Four curves close a round dot centred near (5.7, 18.7) with a radius of 2.2, sitting
            // in the corner both arcs curve around.
            path(
                fill = SolidColor(Color(0xFF19191C)),
                strokeLineWidth = 0.0f
            ) {
                moveTo(3.5f, 18.7f)
                curveTo(3.5f, 17.5f, 4.5f, 16.5f, 5.7f, 16.5f)
                curveTo(6.9f, 16.5f, 7.9f, 17.5f, 7.9f, 18.7f)
                curveTo(7.9f, 19.9f, 6.9f, 20.9f, 5.7f, 20.9f)
                curveTo(4.5f, 20.9f, 3.5f, 19.9f, 3.5f, 18.7f)
                close()
            }
        }
        .build()

        _blog = result
        return result
    }

/**
 * This is the backing cache for Icon.Blog. It stays null until the first read.
 */
private var _blog: ImageVector? = null

// Encoded string table: entries follow each other, each one after the first prefixed by its length
private val decodedStrings: Array<String> = run {
    val encoded = ""
    val table = arrayOfNulls<String>(2)
    var index = 0
    // The first entry has no length prefix, so its length is fixed here. Starting the offset at -1
    // lets the increment at the top of the loop land on 0 for the first entry and step past the
    // prefix character for each later one.
    var chunkLength = '\u0006'.code
    var offset = -1
    while (true) {
        offset++
        table[index++] = decode(82, toChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= encoded.length) break
        chunkLength = encoded[offset].code
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

/**
 * Only single-character entries get this extra XOR with a fixed constant; longer entries are
 * returned unchanged.
 */
private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x68).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask cycles with the position modulo 7. For example, position 8 gives 8 % 7 = 1, so
        // it uses mask 72, combined with the key.
        val mask = when (i % 7) {
            0 -> 7
            1 -> 72
            2 -> 27
            3 -> 98
            4 -> 75
            5 -> 43
            else -> 104
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}
