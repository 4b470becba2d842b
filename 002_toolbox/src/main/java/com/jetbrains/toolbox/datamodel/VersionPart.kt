/*
 * Models one segment of a version string as either an integer or a text value, with an ordering
 * that compares numbers by value, text lexicographically, and places every number above every text
 * value. The `from` factory yields a Num when the segment parses as an Int; otherwise it picks an
 * entry from a string table by case-insensitive prefix and wraps it in a Str. The table is built
 * once in the companion initializer from length-prefixed chunks of two blobs, each character
 * unmasked by XOR.
 */
package com.jetbrains.toolbox.datamodel

sealed class VersionPart: Comparable<VersionPart> {
    companion object {
        /**
         * Integer parsing is tried first, so "12" becomes Num(12); otherwise prefixes are tested
         * in the listed order with case ignored, the first match chooses the table entry, and
         * entry 11 is the fallback.
         */
        fun from(str: String): VersionPart {
            return str.toIntOrNull()?.let { Num(it) } ?:
              if (str.startsWith(lookupTable[12], true)) Str(lookupTable[16]) else
                if (str.startsWith(lookupTable[13], true)) Str(lookupTable[9]) else
                  if (str.startsWith("", true)) Str(lookupTable[3]) else
                    if (str.startsWith(lookupTable[1], true)) Str(lookupTable[15]) else
                      if (str.startsWith(lookupTable[0], true)) Str(lookupTable[7]) else
                        if (str.startsWith(lookupTable[2], true)) Str(lookupTable[8]) else
                          if (str.startsWith(lookupTable[4], true) || str.startsWith(lookupTable[6], true) || str.startsWith(lookupTable[14], true)) Str(lookupTable[5]) else
                            Str(lookupTable[11])
        }

        /**
         * Filled once by the init block below and read by index in from.
         */
        private val lookupTable: Array<String>

        // Decodes the masked lookup strings: each entry is preceded by its length,
        // the first block uses key 75, the second block key 83.
        init {
            // Holds seventeen entries; the final cast assumes every slot has been filled.
            val parts = arrayOfNulls<String>(17)
            var count = 0
            var blob = ""
            var blobLength = "".length
            var partLength = 3
            var pos = -1
            var key = 75
            var secondBlob = false
            // Each pass decodes one chunk, and the character after it gives the next chunk's
            // length; when the first blob ends, state resets for the second blob with key 83 and
            // starting length 7.
            while (true) {
                // Steps over the length character, or from -1 to 0 on the first chunk.
                pos++
                parts[count++] = unmask(key, scramble(blob.substring(pos, pos + partLength)))
                pos += partLength
                if (pos < blobLength) {
                    partLength = blob[pos].code
                    continue
                }
                if (secondBlob) break
                blob = ""
                blobLength = "".length
                partLength = 7
                pos = -1
                key = 83
                secondBlob = true
            }
            lookupTable = parts as Array<String>
        }

        /**
         * Only one-character chunks change: their character is XORed with 0x71.
         */
        private fun scramble(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask picked by index modulo 7; index 0 under key
         * 75 uses 75 xor 41 = 98.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 41
                    1 -> 78
                    2 -> 18
                    3 -> 2
                    4 -> 8
                    5 -> 40
                    else -> 113
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    class Num(private val value: Int): VersionPart() {
        override fun compareTo(other: VersionPart): Int {
            // Numbers compare by value, so 2 sorts before 10, not as text.
            return if (other is Num) value.compareTo(other.value)
            else 1 //numbers are greater than strings
        }

        override fun toString(): String = value.toString()
    }

    class Str(private val value: String): VersionPart() {
          override fun compareTo(other: VersionPart): Int {
            // Two Str values compare by String.compareTo, which is case-sensitive.
            return (other as? Str)
              ?.let { value.compareTo(it.value) }
              ?: -1  //strings are less than numbers
          }

        override fun toString(): String = value
    }

}
