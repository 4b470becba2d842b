/*
 * Carries two mutable flags about a feed download and renders them in toString between two fixed
 * labels. The labels come from a two-entry table decoded once at class load. Packed chunks are
 * read in turn, each one after the first prefixed by its length. Every character is XORed with 77
 * combined with a salt based on its position.
 */
package com.jetbrains.toolbox

/**
 * Status of feed download
 *
 * @param successful true if feed was downloaded successfully
 * @param suppressError true if errors will be suppressed
 */
data class FeedDownloadStatus(var successful: Boolean = false, var suppressError: Boolean = false) {
  companion object {
    private val statusStrings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(2)
      var count = 0
      // Packed length-prefixed chunks
      val packed = ""
      var chunkLength = '\u0010'.code
      var index = 0
      while (true) {
        // All chunks share key 77, so position 0 uses the mask 77 xor 45 = 96.
        decoded[count++] = decode(77, unmask(packed.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= packed.length) break
        chunkLength = packed[index].code
        index++
      }
      @Suppress("UNCHECKED_CAST")
      statusStrings = decoded as Array<String>
    }

    private fun unmask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x51).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 45
          1 -> 21
          2 -> 1
          3 -> 14
          4 -> 62
          5 -> 43
          else -> 81
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun toString(): String {
    // Entry 1 goes before successful and entry 0 goes before suppressError, so flags true,false
    // render as entry1 + "true" + entry0 + "false".
    return "${statusStrings[1]}$successful${statusStrings[0]}$suppressError"
  }
}
