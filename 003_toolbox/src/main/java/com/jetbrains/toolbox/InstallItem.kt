/*
 * Bundles a remote feed item with an optional local channel and an optional patch sequence for one
 * install, and renders them as a debug string. That string's text pieces come from a table the
 * companion fills once at class initialization: decodeTable cuts each segment into entries and
 * passes each entry to decode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

data class InstallItem(
  /**
   * Local channel the patches belong to, or null
   */
  val channel: LocalChannel?,
  /**
   * Remote channel item to install
   */
  val remoteItem: RemoteFeedItem,
  /**
   * Patches to apply, or null
   */
  val patches: InstallPatchSequence?,
) {
  fun toDebugString(): String {
    // A null channel prints as "null" through the safe call, and the remote item appears through
    // its own toString.
    return "${stringTable[4]}${channel?.channelId}${stringTable[6]}$remoteItem"
  }

  companion object {
    // Encoded string table: the first entry of each segment has a fixed length, later ones are length-prefixed
    private val stringTable: Array<String> = decodeTable(
      7,
      arrayOf("", ""),
      intArrayOf(121, 21),
      intArrayOf(10, 20),
    )

    private fun decodeTable(count: Int, segments: Array<String>, keys: IntArray, firstLengths: IntArray): Array<String> {
      val table = arrayOfNulls<String>(count)
      var index = 0
      for (segment in segments.indices) {
        val data = segments[segment]
        var position = 0
        var length = firstLengths[segment]
        while (true) {
          // The first entry's length comes from firstLengths; after that, the char following each
          // entry holds the next entry's length as its code, and index keeps counting across
          // segments.
          table[index++] = decode(keys[segment], data.substring(position, position + length))
          position += length
          if (position >= data.length) break
          length = data[position].code
          position++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // A single-char entry gets an extra XOR with a fixed value before the positional pass.
        chars[0] = (chars[0].code xor 0x7a).toChar()
      }
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 29
          1 -> 23
          2 -> 36
          3 -> 39
          4 -> 14
          5 -> 121
          else -> 122
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
