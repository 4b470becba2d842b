/*
 * Builds and caches a 24-by-24 trash-can icon from two filled shapes: a tilted lid and a tapering
 * bin body. It uses the same string-table decoding as the other icons, with key 122 and its own
 * masks, and takes the vector's name from entry 1. The first read of Icon.delete builds the vector
 * and stores it, and later reads reuse that instance.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

/**
 * Null until the getter first runs; after that it keeps the one built vector.
 */
private var _delete: ImageVector? = null
    
// Packed string table: the first chunk is 6 chars long, each following chunk's length is the char before it
private val strings: Array<String?> = run {
    val s = ""
    val length = s.length
    val ss = arrayOfNulls<String>(2)
    var n = 0
    var chunk = 6
    var pos = -1
    while (true) {
        pos++
        ss[n++] = decodeString(122, stringToChars(s.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) {
            break
        }
        chunk = s[pos].code
    }
    ss
}
    
private fun stringToChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x2F).toChar()
    }
    return cs
}
    
private fun decodeString(i: Int, cs: CharArray): String {
    for (k in cs.indices) {
        cs[k] = (cs[k].code xor (i xor when (k % 7) {
       0 -> 0x0E
       1 -> 0x51
       2 -> 0x4A
       3 -> 0x0B
       4 -> 0x1D
       5 -> 0x35
       else -> 0x2F
     })).toChar()
    }
    return String(cs).intern()
}
    
public val Icon.delete: ImageVector
  get() {
    if (_delete != null) {
      return _delete!!
    }
    _delete = Builder(name = strings[1]!!, defaultWidth = 24.0.dp, defaultHeight =
        24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
      // The lid is a slanted bar. Its bottom edge runs from 6.34,8.58 up to 17.54,5.38, and its
      // rounded right end is the curve through 16.05,2.80.
      path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
          0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter =
          4.0f, pathFillType = NonZero) {
        moveTo(7.2706f, 5.3128f)
        lineTo(15.1333f, 3.0648f)
        lineTo(15.1343f, 3.0658f)
        // This curve rounds the lid's upper-right corner between 15.13,3.07 and 17.26,4.32.
        curveTo(16.0536f, 2.8026f, 17.0039f, 3.3646f, 17.2579f, 4.3218f)
        lineTo(17.5392f, 5.3798f)
        lineTo(6.3413f, 8.5797f)
        lineTo(6.0629f, 7.5297f)
        curveTo(5.9402f, 7.0689f, 5.9985f, 6.5761f, 6.2251f, 6.1602f)
        curveTo(6.4517f, 5.7443f, 6.8279f, 5.4394f, 7.2706f, 5.3128f)
        close()
      }
      path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
          0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter =
          4.0f, pathFillType = NonZero) {
        // The body's top edge spans x 6.48 to 18 at y 10, and its sides slope inward to a bottom
        // at y 22.
        moveTo(6.4795f, 9.9999f)
        horizontalLineTo(18.0f)
        lineTo(16.8556f, 20.7667f)
        // Small curves round both bottom corners, leaving a flat base from about x 9.07 to 15.41.
        curveTo(16.7428f, 21.5005f, 16.1208f, 22.0303f, 15.4079f, 21.9997f)
        horizontalLineTo(9.0716f)
        curveTo(8.3588f, 22.0303f, 7.7367f, 21.5005f, 7.6239f, 20.7667f)
        lineTo(6.4795f, 9.9999f)
        close()
      }
    }
    .build()
    return _delete!!
  }
