/*
 * Holds a serializable settings value with one enabled flag, which defaults to true. Equality and
 * hashing depend only on that flag. The companion fills a private string table once, at class
 * initialization, by XOR-decoding chunks, and toString reads entry 2 of that table.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
public data class AdditionalStepSettings(public val enabled: Boolean = true) {
  /**
   * Needs the companion init to have filled strings before it runs.
   */
  override fun toString(): String = strings[2] + enabled + ""

  /**
   * Gives 1 for true and 0 for false, which matches equals since only enabled is compared.
   */
  override fun hashCode(): Int = if (enabled) 1 else 0

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }

    if (other !is AdditionalStepSettings) {
      return false
    }

    if (enabled != other.enabled) {
      return false
    }

    return true
  }

  public companion object {
    private lateinit var strings: Array<String>

    private fun toMutableChars(s: String): CharArray {
      val cs: CharArray = s.toCharArray()
      // Only a one-character chunk gets an extra XOR with 64; longer chunks pass through
      // unchanged.
      if (cs.size < 2) {
        cs[0] = cs[0].code.xor(64).toChar()
      }

      return cs
    }

    private fun decrypt(key: Int, cs: CharArray): String {
      val n: Int = cs.size
      var index = 0
      while (n > index) {
        val c: Char = cs[index]
        val mask: Int
        // The mask repeats every 7 positions. At key 36 and index 8, 8 % 7 = 1 picks mask 54, so
        // the character is XORed with 36 xor 54 = 18.
        when (index % 7) {
          1 -> {
            mask = 54
          }

          0 -> {
            mask = 22
          }

          3 -> {
            mask = 14
          }

          2 -> {
            mask = 12
          }

          5 -> {
            mask = 25
          }

          4 -> {
            mask = 4
          }

          else -> {
            mask = 64
          }
        }

        cs[index] = c.code.xor(key.xor(mask)).toChar()
        ++index
      }

      return String(cs).intern()
    }

    // Decodes the string table from two length-prefixed encoded segments.
    init {
      val decoded: Array<String?> = arrayOfNulls<String>(4)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 4
      var offset = -1
      l1@
      while (true) {
        // Chunks in the first segment are decoded with key 36, and chunks in the second use key
        // 44.
        var key: Int = 36
        ++offset
        var chunk = data.substring(offset, offset + chunkLength)
        var phase = -1

        while (true) {
          val value = decrypt(key, toMutableChars(chunk))
          if (phase == 0) {
            decoded[count++] = value
            offset += chunkLength
            if (offset >= length) {
              @Suppress("UNCHECKED_CAST")
              strings = decoded as Array<String>
              break@l1
            }

            // Each chunk is preceded by a length character, and the ++offset at the top of the
            // loop skips past it.
            chunkLength = data[offset].code
          } else {
            decoded[count++] = value
            offset += chunkLength
            if (offset < length) {
              chunkLength = data[offset].code
              continue@l1
            }

            // Switches to the second segment, whose first chunk is 31 characters long.
            data = ""
            length = data.length
            chunkLength = 31
            offset = -1
          }

          key = 44
          ++offset
          chunk = data.substring(offset, offset + chunkLength)
          phase = 0
        }
      }
    }
  }
}
