/*
 * Draws the jewel settings icon through the Material Icon composable at size 2.unit, with a
 * content description decoded once when the object initialises.
 */
package compose.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon as MaterialIcon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.settings

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
internal object ComposableSingletonsKitchenSinkKt17 {
  private val contentDescription = charsToString(4, stringToChars(""))

  @Composable
  operator fun invoke() {
    MaterialIcon(
      Icon.settings,
      contentDescription,
      Modifier.size(2.unit)
    )
  }

  /**
   * Arrays shorter than two characters get an extra xor with 111 on their first character before
   * charsToString applies the positional mask.
   */
  private fun stringToChars(s: String) = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 111).toChar() }

  private fun charsToString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val ch = chars[i]
      chars[i] = (ch.code xor (key xor when (i % 7) {
        0 -> 36
        1 -> 38
        2 -> 108
        3 -> 90
        4 -> 88
        5 -> 116
        else -> 111
      })).toChar()
    }
    return chars.concatToString().intern()
  }
}
