/*
 * Holds a serializable request with a url and a secret, and builds its text form from two prefix
 * strings plus those fields. The companion fills a string array once, at class initialization, by
 * walking two encoded data strings in segments. Each segment is XORed per character with a key
 * combined with a mask that cycles every seven positions.
 */
package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

@Serializable
public data class OpenUrlRequest(
  public val url: String,
  public val secret: String
){
  public override fun toString(): String {
    // Puts array entries 0 and 1 before url and secret in turn.
    return decodedStrings[0]+url+decodedStrings[1]+secret+""
  }

  public companion object {
    // Strings are stored encoded and decoded once when the class is initialized
    private val decodedStrings: Array<String?> = decodeAll()

    /**
     * Segments are decoded in order into up to nine slots, and unused slots stay null. When the
     * first data string is exhausted, the loop restarts on the second one with segment length 3
     * and key 97, then stops after that one.
     */
    private fun decodeAll(): Array<String?> {
      val ss = arrayOfNulls<String>(9)
      var count = 0
      var data = ""
      var length = data.length
      var segmentLength = 19
      var key = 19
      var secondPart = false
      var i = -1
      while (true) {
        i++
        ss[count++] = xorDecode(key, prepareChars(data.substring(i, i + segmentLength)))
        i += segmentLength
        if (i < length) {
          // the character after each segment holds the next segment's length
          segmentLength = data[i].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        length = data.length
        segmentLength = 3
        key = 97
        secondPart = true
        i = -1
      }
      return ss
    }

    private fun prepareChars(s: String): CharArray {
      val c = s.toCharArray()
      // A single-character segment gets an extra XOR with 0x3b before the masked pass.
      if (c.size < 2) {
        c[0] = c[0].code.xor(0x3b).toChar()
      }
      return c
    }

    private fun xorDecode(k: Int, c: CharArray): String {
      for (i in 0 until c.size) {
        // For example, index 9 gives 9 % 7 = 2, so mask 110, and with key 19 the character is
        // XORed with 19 xor 110 = 125.
        val mask = when (i % 7) {
          0 -> 99
          1 -> 30
          2 -> 110
          3 -> 27
          4 -> 115
          5 -> 35
          else -> 59
        }
        c[i] = c[i].code.xor(k xor mask).toChar()
      }
      // intern returns the pooled canonical instance of each decoded string.
      return String(c).intern()
    }

  }

}
