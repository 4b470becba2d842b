/*
 * Decodes a small string table once, when the file loads, and shows one of its entries, translated
 * through I18n, as a header title.
 */
package components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import org.xnap.commons.i18n.I18n

// Packed string table; each entry after the first is prefixed by its length.
private val autoToolsStrings: Array<String?> = run {
  val packed = ""
  val result = arrayOfNulls<String>(2)
  var count = 0
  // The first entry's length is fixed here, and each later length is read from the character just
  // before that entry.
  var length = 34
  var index = -1
  while (true) {
    index++
    result[count++] = decodeString(packed.substring(index, index + length).toCharArray())
    index += length
    if (index >= packed.length) break
    length = packed[index].code
  }
  result
}

private fun decodeString(chars: CharArray): String {
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x50).toChar()
  }
  // Each character is XORed with 86 combined with a key that cycles every seven positions.
  for (i in chars.indices) {
    val key = when (i % 7) {
      0 -> 52
      1 -> 97
      2 -> 43
      3 -> 32
      4 -> 100
      5 -> 18
      else -> 80
    }
    chars[i] = (chars[i].code xor (86 xor key)).toChar()
  }
  return String(chars).intern()
}

@Composable
internal fun AutoToolsHeaderTitle(i18n: I18n) {
  // Index 1 is the second decoded entry.
  Text(text = i18n.tr(autoToolsStrings[1]))
}
