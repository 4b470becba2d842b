/*
 * Builds and caches a 24-by-24 vector icon of a question mark inside a ring, exposed as an
 * extension property on Icon. When the file's top-level values are initialized, the chunk loop
 * splits a packed string and sends each chunk through stringToChars and decodeString. The second
 * decoded entry becomes the vector's name. The getter builds the ImageVector on its first read,
 * keeps it in a private field and returns that same instance on every later read.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

import navigation.Screen

/**
 * Holds the built icon; it stays null until the first getter call fills it.
 */
private var _contextHelp: ImageVector? = null

// The obfuscator's flow token: none is ever set, so the flow marker below is not touched
private fun flowToken(): IntArray? = null
    
// Packed string table: the first chunk is 6 chars long, each following chunk's length is the char before it
private val strings: Array<String?> = run {
    val s = ""
    val length = s.length
    val ss = arrayOfNulls<String>(2)
    var n = 0
    var chunk = 6
    // pos starts at -1 so the first pos++ reads chunk 0 at indices 0 to 5. Afterwards pos sits on
    // the length char, which the next pos++ skips: if s[6] has code L, the next chunk spans
    // indices 7 to 6+L.
    var pos = -1
    while (true) {
        pos++
        ss[n++] = decodeString(27, stringToChars(s.substring(pos, pos + chunk)))
        pos += chunk
        if (pos >= length) {
            break
        }
        chunk = s[pos].code
    }
    ss
}
    
/**
 * Only a one-char chunk is changed here, by XOR with a fixed constant; longer chunks pass through
 * unchanged.
 */
private fun stringToChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x6F).toChar()
    }
    return cs
}
    
/**
 * XORs each char with the caller's key i combined with one of seven fixed masks picked by k % 7,
 * so the mask cycles every seven chars. The result is interned.
 */
private fun decodeString(i: Int, cs: CharArray): String {
    for (k in cs.indices) {
        cs[k] = (cs[k].code xor (i xor when (k % 7) {
       0 -> 0x0E
       1 -> 0x67
       2 -> 0x1F
       3 -> 0x2B
       4 -> 0x68
       5 -> 0x31
       else -> 0x6F
     })).toChar()
    }
    return String(cs).intern()
}
    
public val Icon.contextHelp: ImageVector
  get() {
    val token = flowToken()
    // A stored icon is returned before any path is built, so the drawing below runs at most once
    // while the field stays set.
    if (_contextHelp != null) {
      return _contextHelp!!
    }
    // The viewport and default size are both 24, so one path unit draws as one dp.
    _contextHelp = Builder(name = strings[1]!!, defaultWidth = 24.0
   .dp, defaultHeight = 24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
      // Two concentric circles, radius 10 and about 8.571, both centred at 12,12. EvenOdd fill
      // cancels the inner disc and leaves a ring about 1.43 units wide.
      path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
          0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter =
          4.0f, pathFillType = EvenOdd) {
        moveTo(22.0f, 12.0f)
        // Each quarter arc is a cubic with control offsets of 10 × 0.55228 = 5.5228, which is why
        // 12 − 5.5228 gives the 6.4771 seen below.
        curveTo(22.0f, 17.5228f, 17.5228f, 22.0f, 12.0f, 22.0f)
        curveTo(6.4771f, 22.0f, 2.0f, 17.5228f, 2.0f, 12.0f)
        curveTo(2.0f, 6.4771f, 6.4771f, 2.0f, 12.0f, 2.0f)
        curveTo(17.5228f, 2.0f, 22.0f, 6.4771f, 22.0f, 12.0f)
        close()
        moveTo(20.5719f, 12.0f)
        curveTo(20.5719f, 16.7339f, 16.7343f, 20.5714f, 12.0005f, 20.5714f)
        curveTo(7.2666f, 20.5714f, 3.429f, 16.7339f, 3.429f, 12.0f)
        curveTo(3.429f, 7.2661f, 7.2666f, 3.4286f, 12.0005f, 3.4286f)
        curveTo(16.7343f, 3.4286f, 20.5719f, 7.2661f, 20.5719f, 12.0f)
        close()
      }
      path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
          0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter =
          4.0f, pathFillType = EvenOdd) {
        // The question mark's dot is a square about 1.9 units on each side, spanning x 11.286 to
        // 13.191 and y 15.81 to 17.71.
        moveTo(11.286f, 17.7143f)
        horizontalLineTo(13.1908f)
        verticalLineTo(15.8095f)
        horizontalLineTo(11.286f)
        verticalLineTo(17.7143f)
        close()
        moveTo(12.2382f, 6.2857f)
        // The hook is a 1.9-unit-thick stroke drawn as one closed outline: the outer arc runs left
        // and down, then the inner arc and stem come back to the start point.
        curveTo(10.1335f, 6.2857f, 8.4287f, 7.9905f, 8.4287f, 10.0952f)
        horizontalLineTo(10.3335f)
        curveTo(10.3335f, 9.0476f, 11.1906f, 8.1905f, 12.2382f, 8.1905f)
        curveTo(13.2859f, 8.1905f, 14.143f, 9.0476f, 14.143f, 10.0952f)
        curveTo(14.143f, 12.0f, 11.2859f, 11.7619f, 11.2859f, 14.8571f)
        horizontalLineTo(13.1906f)
        curveTo(13.1906f, 12.7143f, 16.0478f, 12.4762f, 16.0478f, 10.0952f)
        curveTo(16.0478f, 7.9905f, 14.343f, 6.2857f, 12.2382f, 6.2857f)
        close()
      }
    }
    .build()
    if (token != null) {
      Screen.markFlow(IntArray(4))
    }
    return _contextHelp!!
  }
