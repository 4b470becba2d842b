/*
 * Builds a 24 by 24 vector icon: a rounded rectangle with a triangle inside it that points right
 * and is left unfilled. The icon is built on the first read of Icon.YouTube and stored in a
 * file-private variable, and later reads return that stored instance. The vector's name comes from
 * slot 1 of a string table that private helpers decode when the file's top-level properties are
 * initialized. Decoding is two steps: a per-chunk char adjustment, then a position-keyed xor.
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

public val Icon.YouTube: ImageVector
    get(): ImageVector {
        // A non-null cached value short-circuits the build; only the first read runs the builder
        // below.
        val currentValue = _youTube
        if (currentValue != null) return currentValue

        return ImageVector.Builder(name = decodedStrings[1], defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
                viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            // EvenOdd fill makes the inner triangle a hole because it lies inside the outline,
            // whatever direction it is traced in. NonZero would only do that if it were traced in
            // the opposite direction.
            path(fill = SolidColor(Color(0xFF19191C)), fillAlpha = 1.0f, stroke = null, strokeAlpha = 1.0f,
                    strokeLineWidth = 0.0f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
                    strokeLineMiter = 4.0f, pathFillType = PathFillType.EvenOdd) {
                // The outline spans x 2 to 22 and y about 4.5 to 19.5. Its corners and its top and
                // bottom edges are cubic curves, and its straight sides run vertically at x 2 and
                // x 22.
                moveTo(21.0054f, 5.6171f)
                curveTo(21.435f, 6.2502f, 21.7074f, 6.9766f, 21.7999f, 7.7361f)
                curveTo(21.9245f, 8.8829f, 21.9913f, 10.0353f, 22.0f, 11.1889f)
                verticalLineTo(12.8068f)
                curveTo(21.9913f, 13.9605f, 21.9245f, 15.113f, 21.7999f, 16.26f)
                curveTo(21.7071f, 17.0187f, 21.4347f, 17.7444f, 21.0054f, 18.3768f)
                curveTo(20.4906f, 18.9415f, 19.7656f, 19.2686f, 19.0016f, 19.2808f)
                curveTo(16.2026f, 19.4953f, 12.0f, 19.5028f, 12.0f, 19.5028f)
                curveTo(12.0f, 19.5028f, 6.7996f, 19.4521f, 5.1997f, 19.2882f)
                curveTo(4.376f, 19.2728f, 3.5885f, 18.9471f, 2.9946f, 18.3761f)
                curveTo(2.565f, 17.7438f, 2.2926f, 17.018f, 2.2001f, 16.2592f)
                curveTo(2.0754f, 15.1123f, 2.0087f, 13.9599f, 2.0f, 12.8063f)
                verticalLineTo(11.1883f)
                curveTo(2.0087f, 10.0349f, 2.0755f, 8.8827f, 2.2001f, 7.7361f)
                curveTo(2.2929f, 6.9767f, 2.5653f, 6.2503f, 2.9946f, 5.6171f)
                curveTo(3.5089f, 5.052f, 4.2344f, 4.7254f, 4.9984f, 4.7151f)
                curveTo(7.7969f, 4.4981f, 11.995f, 4.4981f, 11.995f, 4.4981f)
                horizontalLineTo(12.0044f)
                curveTo(12.0044f, 4.4981f, 16.2026f, 4.4981f, 19.0016f, 4.7151f)
                curveTo(19.7656f, 4.7253f, 20.4912f, 5.052f, 21.0054f, 5.6171f)
                close()
                // The triangle's vertices are (15.75, 12.0), (9.50, 8.25) and (9.50, 15.75), so it
                // points right with its tip on the horizontal centre line.
                moveTo(15.7544f, 12.0002f)
                lineTo(9.5024f, 8.249f)
                verticalLineTo(15.7515f)
                lineTo(15.7544f, 12.0002f)
                close()
            }
        }.build().also { _youTube = it }
    }

/**
 * Holds null until the first getter call, then holds the built vector.
 */
private var _youTube: ImageVector? = null

// Strings are stored xor-encoded in length-prefixed chunks and decoded once at load time.
@Suppress("UNCHECKED_CAST")
private val decodedStrings: Array<String> = run {
        // Chunks are laid out as data, then one length char, then data again. The first chunk is 6
        // chars long. Each later length is read from the char right after the previous chunk, and
        // the increment at the top of the loop steps over it. The loop stops when offset reaches
        // the end of data. The cast at the end relies on both slots being filled.
        val result = arrayOfNulls<String>(2)
        var index = 0
        val data = ""
        val length = data.length
        var chunkLength = 6
        var offset = -1
        while (true) {
            offset++
            result[index++] = decodeString(56, data.substring(offset, offset + chunkLength).toXoredChars())
            offset += chunkLength
            if (offset >= length) break
            chunkLength = data[offset].code
        }
        result as Array<String>
}

/**
 * Only an array of fewer than two chars is changed, with its first char xored with 0x4f; longer
 * arrays pass through as they are.
 */
private fun String.toXoredChars() = toCharArray().also { chars ->
        if (chars.size >= 2) return@also
        chars[0] = (chars[0].code xor 0x4f).toChar()
}

private fun decodeString(key: Int, string: CharArray): String {
    var i = 0
    while (i < string.size) {
        // Each char is xored with key xor mask, with the mask taken from i % 7. For example, i = 8
        // gives 8 % 7 = 1 and mask 125, and with key 56 the xor value is 56 xor 125 = 69.
        val mask = when (i % 7) {
            0 -> 37
            1 -> 125
            2 -> 17
            3 -> 52
            4 -> 84
            5 -> 24
            else -> 79
        }
        string[i] = (string[i].code xor (key xor mask)).toChar()
        i++
    }
    // The string is built from the now-modified array and interned, so equal results share one
    // pooled instance.
    return String(string).intern()
}
