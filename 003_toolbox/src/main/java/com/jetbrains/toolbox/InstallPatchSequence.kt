/*
 * Describes a patch chain that is valid for one local base item. The patches are kept private,
 * read through getPatches, and their sizes are summed into downloadSize. The debug string mixes
 * table entries with the base item and the patch list. The companion fills that table once at
 * class initialization, with decodeTable cutting segments into entries and decode transforming
 * each one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem

data class InstallPatchSequence(
  /**
   * Corresponding local item for which the patches are valid
   */
  val baseItem: LocalFeedItem,
  /**
   * Patches to apply
   */
  private val patches: List<RemotePatchItem>,
) {

  /**
   * Total size of the patches
   */
  val downloadSize: Long get() = patches.sumOf { it.size }

  fun getPatches(): List<RemotePatchItem> = patches

  fun toDebugString(): String {
    return "${stringTable[4]}${baseItem}${stringTable[7]}${getPatches()}${stringTable[2]}"
  }

  companion object {
    // Encoded string table: the first entry of each segment has a fixed length, later ones are length-prefixed
    private val stringTable: Array<String> = decodeTable(
      9,
      arrayOf("", ""),
      intArrayOf(73, 31),
      intArrayOf(7, 11),
    )

    private fun decodeTable(count: Int, segments: Array<String>, keys: IntArray, firstLengths: IntArray): Array<String> {
      val table = arrayOfNulls<String>(count)
      var index = 0
      for (segment in segments.indices) {
        val data = segments[segment]
        var position = 0
        var length = firstLengths[segment]
        while (true) {
          table[index++] = decode(keys[segment], data.substring(position, position + length))
          position += length
          // A segment ends once its text is used up; otherwise the next char's code gives the next
          // entry's length.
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
        chars[0] = (chars[0].code xor 0x7a).toChar()
      }
      for (i in chars.indices) {
        // Each char is XORed with the key combined with a mask chosen by position modulo 7, so
        // position 8 reuses the mask of position 1.
        val mask = when (i % 7) {
          0 -> 20
          1 -> 48
          2 -> 81
          3 -> 8
          4 -> 82
          5 -> 72
          else -> 122
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // intern() returns the pooled instance, so equal entries share one String object.
      return String(chars).intern()
    }
  }
}
