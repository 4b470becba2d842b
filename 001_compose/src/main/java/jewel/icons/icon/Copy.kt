/*
 * Builds and caches a 24-by-24 "copy" icon made of a filled square and an L-shaped strip to its
 * lower left. Its string table is decoded the same way as in the context-help icon, but with key
 * 65 and different masks. Entry 1 of that table names the vector. The getter creates the vector
 * only while the cached field is null, then returns the stored instance.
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
 * Stays null until the first read of Icon.copy, then holds the single built vector.
 */
private var _copy: ImageVector? = null
    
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
        ss[n++] = decodeString(65, stringToChars(s.substring(pos, pos + chunk)))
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
        cs[0] = (cs[0].code xor 0x76).toChar()
    }
    return cs
}
    
private fun decodeString(i: Int, cs: CharArray): String {
    for (k in cs.indices) {
        cs[k] = (cs[k].code xor (i xor when (k % 7) {
       0 -> 0x7B
       1 -> 0x3C
       2 -> 0x10
       3 -> 0x38
       4 -> 0x3D
       5 -> 0x1A
       else -> 0x76
     })).toChar()
    }
    return String(cs).intern()
}
    
public val Icon.copy: ImageVector
  get() {
    if (_copy != null) {
      return _copy!!
    }
    _copy = Builder(name = strings[1]!!, defaultWidth = 24.0.dp, defaultHeight =
        24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
      // The front sheet is a solid 10-by-10 square from 9,5 to 19,15.
      path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
          0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter =
          4.0f, pathFillType = NonZero) {
        moveTo(19.0f, 5.0f)
        horizontalLineTo(9.0f)
        verticalLineTo(15.0f)
        horizontalLineTo(19.0f)
        verticalLineTo(5.0f)
        close()
      }
      path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
          0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter =
          4.0f, pathFillType = NonZero) {
        // The back sheet is an L strip 2 units wide: the vertical arm spans x 5 to 7 and the
        // horizontal arm spans y 17 to 19. A 2-unit gap to the front square separates the two
        // shapes.
        moveTo(5.0f, 9.0f)
        horizontalLineTo(7.0f)
        verticalLineTo(17.0f)
        horizontalLineTo(15.0f)
        verticalLineTo(19.0f)
        horizontalLineTo(5.0f)
        verticalLineTo(9.0f)
        close()
      }
    }
    .build()
    // Non-null here, because the branch above either returned early or just assigned the field.
    return _copy!!
  }
