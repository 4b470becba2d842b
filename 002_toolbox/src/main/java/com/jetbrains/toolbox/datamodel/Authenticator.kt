/*
 * Models a serializable authentication method that pairs a source with a token type, and supplies
 * predefined instances whose strings come from a table decoded once at class load. decodeStrings
 * splits each blob into chunks and passes each chunk to decodeChunk, which XORs its characters to
 * recover text.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In JSON, source is stored under "type" and tokenType under "token_type".
 */
@Serializable
data class Authenticator(@SerialName("type") val source: String, @SerialName("token_type") val tokenType: String) {

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = decodeStrings()

        @JvmField
        val JETBRAINS_ACCOUNT: String = STRINGS[4]

        @JvmField
        val ENTERPRISE: String = STRINGS[8]

        val JBA = Authenticator(STRINGS[3], STRINGS[5])

        val enterprise = Authenticator(STRINGS[11], STRINGS[13])

        private fun decodeStrings(): Array<String> {
            // The table has 15 slots, and the constants read slots 3, 4, 5, 8, 11 and 13.
            val strings = arrayOfNulls<String>(15)
            var count = 0
            // Each blob holds length-prefixed chunks; the first chunk's length and the key are fixed per blob
            val blobs = arrayOf(Triple("", 21, 34), Triple("", 12, 46))
            for ((blob, firstLength, key) in blobs) {
                var length = firstLength
                var offset = 0
                while (true) {
                    strings[count++] = decodeChunk(key, blob.substring(offset, offset + length))
                    offset += length
                    if (offset >= blob.length) break
                    // After each chunk, the next chunk's length is read from the character that
                    // follows it, and that character is then skipped.
                    length = blob[offset].code
                    offset++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun decodeChunk(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A one-character chunk gets an extra XOR with 0x36 before the cyclic pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            // Each character is XORed with the blob key combined with a mask chosen by index
            // modulo 7, so index 7 reuses the mask of index 0.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 82
                    1 -> 101
                    2 -> 119
                    3 -> 28
                    4 -> 41
                    5 -> 100
                    else -> 54
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the canonical instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
