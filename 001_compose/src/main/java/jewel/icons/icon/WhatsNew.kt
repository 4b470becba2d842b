/*
 * Draws an icon from two separately filled shapes on a 24 by 24 viewport: a small circle above a
 * wider figure whose top and bottom edges dip to a centre point. The icon is built once on the
 * first read of Icon.WhatsNew and kept in a file-private variable. The vector's name comes from
 * slot 0 of a string table that a file-private loop decodes when the file's top-level properties
 * are initialized. The helpers are private to the file, so the same names in sibling icon files do
 * not clash.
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

public val Icon.WhatsNew: ImageVector
    get(): ImageVector {
        // Returns the cached vector if there is one; otherwise the build below runs once and also
        // stores its result.
        val currentValue = _whatsNew
        if (currentValue != null) return currentValue

        return ImageVector.Builder(name = decodedStrings[0], defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
                viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            // Both paths use the opaque colour 0xFF19191C, whose alpha byte is FF, and have no
            // stroke.
            path(fill = SolidColor(Color(0xFF19191C)), fillAlpha = 1.0f, stroke = null, strokeAlpha = 1.0f,
                    strokeLineWidth = 0.0f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
                    strokeLineMiter = 4.0f, pathFillType = PathFillType.NonZero) {
                // The circle is centred at (12.042, 5.0) with radius 2, made from four cubic
                // quarter arcs.
                moveTo(14.042f, 5.0f)
                curveTo(14.042f, 6.1046f, 13.1466f, 7.0f, 12.042f, 7.0f)
                curveTo(10.9374f, 7.0f, 10.042f, 6.1046f, 10.042f, 5.0f)
                curveTo(10.042f, 3.8954f, 10.9374f, 3.0f, 12.042f, 3.0f)
                curveTo(13.1466f, 3.0f, 14.042f, 3.8954f, 14.042f, 5.0f)
                close()
            }
            path(fill = SolidColor(Color(0xFF19191C)), fillAlpha = 1.0f, stroke = null, strokeAlpha = 1.0f,
                    strokeLineWidth = 0.0f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
                    strokeLineMiter = 4.0f, pathFillType = PathFillType.NonZero) {
                // The figure dips to (12.039, 12.0) at the top, spans x 3 to about 21 and y 8 to
                // 18 at its sides, and dips to (12.039, 22.0) at the bottom.
                moveTo(12.039f, 12.0f)
                curveTo(13.1905f, 9.5621f, 15.6428f, 8.0051f, 18.339f, 8.0f)
                horizontalLineTo(21.0f)
                lineTo(21.033f, 17.967f)
                horizontalLineTo(18.039f)
                curveTo(15.4136f, 17.9943f, 13.0556f, 19.5793f, 12.039f, 22.0f)
                curveTo(10.8873f, 19.5623f, 8.4351f, 18.0053f, 5.739f, 18.0f)
                horizontalLineTo(3.0f)
                verticalLineTo(8.0f)
                horizontalLineTo(5.739f)
                curveTo(8.4352f, 8.0051f, 10.8875f, 9.5621f, 12.039f, 12.0f)
                close()
            }
        }.build().also { _whatsNew = it }
    }

/**
 * Holds null until the first getter call, then holds the built vector.
 */
private var _whatsNew: ImageVector? = null

// Strings are stored xor-encoded in length-prefixed chunks and decoded once at load time.
@Suppress("UNCHECKED_CAST")
private val decodedStrings: Array<String> = run {
        // The loop reads a chunk of chunkLength chars starting at 8 and decodes it into the next
        // slot. It then takes data[offset] as the next chunk's length, and the next increment
        // skips past that length char. The loop stops once offset reaches the end of data. The
        // final cast relies on both slots having been filled.
        val result = arrayOfNulls<String>(2)
        var index = 0
        val data = ""
        val length = data.length
        var chunkLength = 8
        var offset = -1
        while (true) {
            offset++
            result[index++] = decodeString(102, data.substring(offset, offset + chunkLength).toXoredChars())
            offset += chunkLength
            if (offset >= length) break
            chunkLength = data[offset].code
        }
        result as Array<String>
}

/**
 * Xors the first char with 0x50 only when the array has fewer than two chars; longer arrays are
 * returned unchanged.
 */
private fun String.toXoredChars() = toCharArray().also { chars ->
        if (chars.size >= 2) return@also
        chars[0] = (chars[0].code xor 0x50).toChar()
}

private fun decodeString(key: Int, string: CharArray): String {
    var i = 0
    while (i < string.size) {
        // The mask is chosen by i % 7, so positions 0, 7, 14 and so on share mask 19. For example,
        // i = 10 gives 10 % 7 = 3 and mask 121, and with key 102 the char is xored with 102 xor
        // 121 = 31.
        val mask = when (i % 7) {
            0 -> 19
            1 -> 59
            2 -> 44
            3 -> 121
            4 -> 35
            5 -> 52
            else -> 80
        }
        string[i] = (string[i].code xor (key xor mask)).toChar()
        i++
    }
    // intern returns the JVM's pooled instance, so equal decoded strings share one object.
    return String(string).intern()
}
