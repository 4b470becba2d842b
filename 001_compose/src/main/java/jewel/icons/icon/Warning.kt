/*
 * Builds a 24 by 24 vector icon and caches it in a file-private variable, so every later read of
 * Icon.Warning returns the same ImageVector. The icon is a filled triangle with a dot and a bar
 * cut out of it. The builder's name comes from a string table that a private loop decodes when the
 * file's top-level properties are initialized, which happens before the getter body runs.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

public val Icon.Warning: ImageVector
    get(): ImageVector {
        // The first call finds null, builds the vector and stores it through also; later calls
        // return the stored instance.
        val currentValue = _warning
        if (currentValue != null) return currentValue

        return ImageVector.Builder(name = decodedStrings[1], defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
                viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            // NonZero fill: the triangle is traced clockwise on screen, and both inner shapes are
            // traced the other way, so they stay unfilled as holes. The stroke settings have no
            // effect because stroke is null.
            path(fill = SolidColor(Color(0xFF19191C)), fillAlpha = 1.0f, stroke = null, strokeAlpha = 1.0f,
                    strokeLineWidth = 0.0f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
                    strokeLineMiter = 4.0f, pathFillType = PathFillType.NonZero) {
                moveTo(12.9459f, 3.5521f)
                lineTo(21.5199f, 18.4001f)
                curveTo(21.9439f, 19.1351f, 21.8499f, 20.0001f, 21.0009f, 20.0001f)
                horizontalLineTo(3.8549f)
                curveTo(3.0049f, 20.0001f, 2.0379f, 19.1351f, 2.4629f, 18.4001f)
                lineTo(11.0359f, 3.5521f)
                curveTo(11.233f, 3.211f, 11.597f, 3.001f, 11.9909f, 3.001f)
                curveTo(12.3848f, 3.001f, 12.7488f, 3.211f, 12.9459f, 3.5521f)
                close()
                // The dot has radius 1.5 and is centred at (11.99, 16.5).
                moveTo(13.4909f, 16.5001f)
                curveTo(13.4909f, 15.6717f, 12.8193f, 15.0001f, 11.9909f, 15.0001f)
                curveTo(11.1624f, 15.0001f, 10.4909f, 15.6717f, 10.4909f, 16.5001f)
                curveTo(10.4909f, 17.3285f, 11.1624f, 18.0001f, 11.9909f, 18.0001f)
                curveTo(12.8193f, 18.0001f, 13.4909f, 17.3285f, 13.4909f, 16.5001f)
                close()
                // The bar spans x 11 to 13 and y 8 to 13, above the dot.
                moveTo(10.9999f, 8.0001f)
                verticalLineTo(13.0001f)
                horizontalLineTo(12.9999f)
                verticalLineTo(8.0001f)
                horizontalLineTo(10.9999f)
                close()
            }
        }.build().also { _warning = it }
    }

/**
 * Holds null until the first getter call, then holds the built vector.
 */
private var _warning: ImageVector? = null

// Strings are stored xor-encoded in length-prefixed chunks and decoded once at load time.
@Suppress("UNCHECKED_CAST")
private val decodedStrings: Array<String> = run {
        // Each pass decodes one chunk into the next slot, then reads the char at offset as the
        // next chunk's length. Offset starts at -1, so the first increment lands on 0. Each later
        // increment skips the length char. For example, the first chunk spans 0 until 6, data[6]
        // gives length n, and the next chunk spans 7 until 7 + n.
        val result = arrayOfNulls<String>(2)
        var index = 0
        val data = ""
        val length = data.length
        var chunkLength = 6
        var offset = -1
        while (true) {
            offset++
            result[index++] = decodeString(37, data.substring(offset, offset + chunkLength).toXoredChars())
            offset += chunkLength
            if (offset >= length) break
            chunkLength = data[offset].code
        }
        result as Array<String>
}

/**
 * Arrays of two or more chars come back unchanged; a one-char array has its char xored with 0x38.
 */
private fun String.toXoredChars() = toCharArray().also { chars ->
        if (chars.size >= 2) return@also
        chars[0] = (chars[0].code xor 0x38).toChar()
}

private fun decodeString(key: Int, string: CharArray): String {
    var i = 0
    while (i < string.size) {
        // Char i is xored with key xor mask, where the mask repeats every 7 positions. For i = 9,
        // 9 % 7 = 2 gives mask 101, and 37 xor 101 = 64.
        val mask = when (i % 7) {
            0 -> 47
            1 -> 108
            2 -> 101
            3 -> 56
            4 -> 89
            5 -> 125
            else -> 56
        }
        string[i] = (string[i].code xor (key xor mask)).toChar()
        i++
    }
    return String(string).intern()
}
