/*
 * Shows a single Material Text whose string is decoded with key 80 when the object is first
 * accessed, then reused on every recomposition.
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
internal object ComposableSingletonsKitchenSinkKt18 {
  private val text = charsToString(80, stringToChars(""))

  @Composable
  operator fun invoke() {
    Text(text)
  }

  private fun stringToChars(s: String) = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 14).toChar() }

  private fun charsToString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val ch = chars[i]
      chars[i] = (ch.code xor (key xor when (i % 7) {
        0 -> 105
        1 -> 112
        2 -> 6
        3 -> 16
        4 -> 36
        5 -> 114
        else -> 14
      })).toChar()
    }
    // Interning makes equal decoded strings share one instance across the program.
    return chars.concatToString().intern()
  }
}
