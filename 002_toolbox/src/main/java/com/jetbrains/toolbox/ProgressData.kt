/*
 * Carries a snapshot of one action's progress: its step counts, time estimate, progress type,
 * flags, error text and nested subprogress entries, which form a tree. Its text form interleaves
 * the fields with labels taken from a 20-slot string table. The private companion decodes this
 * table once, from two blocks with keys 95 and 118.
 */
package com.jetbrains.toolbox

data class ProgressData(val actionId: String,
                        val name: String,
                        val currentStep: Long,
                        val totalSteps: Long,
                        val estimated: Long,
                        val progressType: ActionProgress.ProgressType,
                        val inferiorProgressActive: Boolean,
                        val cancelable: Boolean,
                        val error: String,
                        val subprogress: List<ProgressData>) {
  override fun toString(): String {
    // The labels come from slots 7, 9, 18, 13, 14, 12, 6, 10, 4 and 0. The subprogress list is
    // printed with List's own toString, which calls toString on each child in turn.
    return "${STRINGS[7]}$actionId${STRINGS[9]}$name${STRINGS[18]}$currentStep${STRINGS[13]}$totalSteps${STRINGS[14]}$estimated${STRINGS[12]}$progressType${STRINGS[6]}$inferiorProgressActive${STRINGS[10]}$cancelable${STRINGS[4]}$error${STRINGS[0]}$subprogress"
  }

  private companion object {
    /** String table, stored as length-prefixed entries XOR-encoded with a per-block key. */
    private val STRINGS: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val strings = arrayOfNulls<String>(20)
      // decodeBlock returns the next free slot, so the second block fills slots starting right
      // after the first one, with no overlap.
      val next = decodeBlock("", 14, 95, strings, 0)
      decodeBlock("", 14, 118, strings, next)
      @Suppress("UNCHECKED_CAST")
      return strings as Array<String>
    }

    private fun decodeBlock(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = 0
      while (true) {
        target[index++] = decodeChunk(key, maskSingleChar(block.substring(offset, offset + length)))
        offset += length
        // The returned index is one past the last slot written.
        if (offset >= block.length) return index
        // the next entry's length is stored in the char right before it
        length = block[offset].code
        offset++
      }
    }

    private fun maskSingleChar(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // Only one-character entries are XORed with 0x14, and this happens before the salted pass.
        chars[0] = (chars[0].code xor 0x14).toChar()
      }
      return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 112
          1 -> 23
          2 -> 76
          3 -> 20
          4 -> 76
          5 -> 53
          else -> 20
        }
        // With key 95 at position 0 the salt is 112, giving 95 xor 112 = 47. With key 118 at
        // position 1 the salt is 23, giving 97.
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      // Interning makes equal labels share one instance.
      return String(chars).intern()
    }
  }
}
