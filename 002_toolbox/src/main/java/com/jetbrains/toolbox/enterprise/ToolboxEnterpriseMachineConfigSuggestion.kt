/*
 * Pairs a `TbeMachineConfig` with the raw bytes it came from, which default to an empty array.
 * `toString` prefixes the config with entry 1 of a string table that is built once in the
 * companion object.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig

/**
 * This is a plain class rather than a data class, so equality stays reference-based and is
 * unaffected by the contents of `rawBytes`.
 */
class ToolboxEnterpriseMachineConfigSuggestion(
  val config: TbeMachineConfig,
  val rawBytes: ByteArray = ByteArray(0),
) {
  override fun toString(): String = "${strings[1]}$config"

  companion object {
    private val strings: Array<String> = scrambleStrings().toTypedArray()

    // Decodes the encrypted string table; each entry after the first is prefixed by a char holding its length
    private fun scrambleStrings(): MutableList<String> {
      val data = ""
      val output = mutableListOf<String>()
      var length = 6
      var index = 0
      while (true) {
        // Every chunk, from the initial 6-char one onward, is decoded with key 112. Each later
        // chunk's length is the char code just before it.
        output.add(decodeString(112, stringToChars(data.substring(index, index + length))))
        index += length
        if (index >= data.length) {
          break
        }
        length = data[index].code
        index++
      }
      return output
    }

    private fun stringToChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Only chunks shorter than two chars receive this extra XOR with 0x3a.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3a).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // For example, at index 0 the mask is 75, so the char is XORed with 112 xor 75 = 59. Index
        // 7 wraps back to the same mask.
        val mask = when (index % 7) {
          0 -> 75
          1 -> 25
          2 -> 120
          3 -> 78
          4 -> 9
          5 -> 22
          else -> 58
        }

        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }

      // The result is interned, so equal entries share a single `String` instance.
      return String(chars).intern()
    }
  }

}
