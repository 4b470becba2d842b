/*
 * Shows one jewel Input in a RowScope, with its text taken from labels, which is decoded once when
 * the object is first used. Each chunk passes through stringToChars and then charsToString, whose
 * mask pairs key 42 with a value picked by the index modulo 7.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Input

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
internal object ComposableSingletonsKitchenSinkKt15 {
  // Labels are stored as length-prefixed chunks of one encoded string.
  private val labels: Array<String> = run {
    val result = arrayOfNulls<String>(3)
    var index = 0
    val packed = ""
    val length = packed.length
    var chunkLength = 14
    var offset = -1
    while (true) {
      // Because offset starts at -1, the first chunk spans offsets 0 to 13. Later passes step over
      // the length character read at the end of the previous pass.
      offset++
      result[index++] = charsToString(42, stringToChars(packed.substring(offset, offset + chunkLength)))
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
    Input(labels[0], null, KitchenSink15_1, null, false, false,
        labels[1], labels[1], false, null, null)
  }

  private fun stringToChars(s: String) = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 95).toChar() }

  private fun charsToString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val ch = chars[i]
      chars[i] = (ch.code xor (key xor when (i % 7) {
        0 -> 106
        1 -> 84
        2 -> 112
        3 -> 61
        4 -> 4
        5 -> 55
        else -> 95
      })).toChar()
    }
    return chars.concatToString().intern()
  }
}
