/*
 * Shows a single Material Text with a label decoded once, using key 90, when the object is
 * initialised.
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
internal object ComposableSingletonsKitchenSinkKt19 {
  private val label = charsToString(90, stringToChars(""))

  @Composable
  operator fun invoke() {
    Text(label)
  }

  private fun stringToChars(s: String) = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 38).toChar() }

  private fun charsToString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val ch = chars[i]
      // Mask example: at i = 3, the value 117 combines with key 90 as 117 xor 90 = 47.
      chars[i] = (ch.code xor (key xor when (i % 7) {
        0 -> 98
        1 -> 70
        2 -> 33
        3 -> 117
        4 -> 71
        5 -> 34
        else -> 38
      })).toChar()
    }
    return chars.concatToString().intern()
  }
}
