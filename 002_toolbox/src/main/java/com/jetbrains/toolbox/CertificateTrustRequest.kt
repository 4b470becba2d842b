/*
 * Holds a certificate's identifying and validity fields while it awaits a trust decision, and
 * renders them as text. The companion decodes an 18-entry string table once when the class loads:
 * each chunk is unmasked, then XORed position by position. toString places six of those entries
 * between the fields.
 */
package com.jetbrains.toolbox

data class CertificateTrustRequest(
    val id: String,
    val subject: String,
    val issuer: String,
    val validFrom: String,
    val validTo: String,
    val sha256fingerprint: String
) {
    companion object {
        // Strings are stored XOR-encoded in packed segments and decoded once when the class loads.
        // Each segment starts with a chunk of the given length; later chunk lengths are stored inline.
        private val encodedStrings: Array<String?> = run {
            val strings = arrayOfNulls<String>(18)
            var index = 0
            // The index keeps running across segments, so the second segment's strings fill the
            // slots after the first segment's.
            for ((packed, firstLength, key) in listOf(Triple("", 6, 83), Triple("", 7, 61))) {
                var length = firstLength
                var position = 0
                while (true) {
                    strings[index++] = decode(key, unmask(packed.substring(position, position + length)))
                    position += length
                    if (position >= packed.length) {
                        break
                    }
                    // The char after a chunk holds the next chunk's length as its code and is
                    // itself skipped, so code 5 means the next five chars form one string.
                    length = packed[position].code
                    position++
                }
            }
            strings
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only one-char chunks get this extra XOR.
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val rot = when (i % 7) {
                    0 -> 91
                    1 -> 7
                    2 -> 114
                    3 -> 45
                    4 -> 75
                    5 -> 1
                    else -> 112
                }
                // The mask is key xor rot; with key 83 at index 8, i % 7 is 1, so rot is 7 and the
                // char is XORed with 84.
                chars[i] = (chars[i].code xor (key xor rot)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        return encodedStrings[6] + id + encodedStrings[5] + subject + encodedStrings[11] + issuer + encodedStrings[8] + validFrom + encodedStrings[15] + validTo + encodedStrings[9] + sha256fingerprint + ""
    }
}
