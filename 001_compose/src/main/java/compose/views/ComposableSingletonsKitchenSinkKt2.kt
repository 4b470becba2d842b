/*
 * Renders one jewel Button in a RowScope labelled with labels[1], with an empty click lambda, zero
 * Dp and fixed flags. The two labels are unpacked from one packed string at object initialisation
 * with key 56.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import jewel.Button

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
internal object ComposableSingletonsKitchenSinkKt2 {
  // Labels are stored as length-prefixed chunks of one encoded string.
  private val labels: Array<String> = run {
    val result = arrayOfNulls<String>(2)
    var index = 0
    val packed = ""
    val length = packed.length
    // The first chunk is 11 characters long, so it covers offsets 0 to 10. The next length
    // character sits at offset 11, and the following chunk starts at 12.
    var chunkLength = 11
    var offset = -1
    while (true) {
      offset++
      result[index++] = charsToString(56, stringToChars(packed.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset >= length) {
        break
      }
      chunkLength = packed[offset].code
    }
    result as Array<String>
  }

  @Composable
  operator fun invoke(scope: RowScope) {
    Button(
      labels[1],
      {},
      null,
      null,
      Dp(0.0F),
      null,
      null,
      null,
      false,
      false,
      true,
      true,
      null
    )
  }

  /**
   * Arrays shorter than two characters get an extra xor with 20 on their first character.
   */
  private fun stringToChars(s: String) = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 20).toChar() }

  private fun charsToString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val ch = chars[i]
      chars[i] = (ch.code xor (key xor when (i % 7) {
        0 -> 56
        1 -> 88
        2 -> 60
        3 -> 127
        4 -> 71
        5 -> 108
        else -> 20
      })).toChar()
    }
    return chars.concatToString().intern()
  }
}
