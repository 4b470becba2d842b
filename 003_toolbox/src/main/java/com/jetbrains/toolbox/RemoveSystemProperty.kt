/*
 * Function object that removes one system property, taken from a small decoded table, from a
 * vmoptions editor.
 */
package com.jetbrains.toolbox

object RemoveSystemProperty : (VmOptionsEditor) -> Unit {
  // Obfuscated string table, decoded when the object is initialized
  private val strings: Array<String?> = decodeStrings()

  override fun invoke(removeFrom: VmOptionsEditor) {
    removeFrom.removeSystemProperty(strings[1]!!)
  }

  // Each entry is stored as a run of characters preceded by its length
  private fun decodeStrings(): Array<String?> {
    // Two entries: the first chunk has length 6 and each later chunk is preceded by a length char.
    val decoded = arrayOfNulls<String>(2)
    var count = 0
    val data = ""
    var length = 6
    var start = -1
    while (true) {
      // start begins at -1, so the first chunk starts at index 0; after that the increment steps
      // over the length char.
      start++
      decoded[count++] = decodeString(24, data.substring(start, start + length))
      start += length
      if (start >= data.length) break
      length = data[start].code
    }
    return decoded
  }

  /**
   * Same scheme as the other decoders: a one-char entry gets an extra XOR, then each char is
   * XOR-ed with key 24 combined with a mask that repeats every seven positions.
   */
  private fun decodeString(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x1c).toChar()
    }
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 50
        1 -> 60
        2 -> 59
        3 -> 2
        4 -> 13
        5 -> 84
        else -> 28
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
