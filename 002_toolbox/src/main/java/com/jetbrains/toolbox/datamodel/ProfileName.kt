/*
 * Holds a serializable first and last name, and builds toString by placing two entries from a
 * nine-slot companion array around the names. The array is filled once, before first use, by the
 * same segment-and-chunk unmasking scheme. decodeSegment reads length-prefixed chunks, and
 * decodeChunk xors each one.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ProfileName(val firstName: String, val lastName: String) {
    /**
     * Slots 5 and 7 come from whichever segment reached those indices while buildStrings ran.
     */
    override fun toString(): String = "${strings[5]}$firstName${strings[7]}$lastName"


    companion object {
        private val strings: Array<String> = buildStrings()

        private fun buildStrings(): Array<String> {
            val stringArray = Array(9) { "" }
            val stringIndex = decodeSegment("", 9, 126, stringArray, 0)
            // This starts at the index returned by the first call, with its own first-chunk length
            // 11 and key 3.
            decodeSegment("", 11, 3, stringArray, stringIndex)
            return stringArray
        }

        // Each chunk after the first is preceded by a char holding its length.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
            var stringIndex = start
            var position = 0
            var length = firstLength
            while (true) {
                target[stringIndex++] = decodeChunk(key, data.substring(position, position + length))
                position += length
                // This returns the next unused slot, so a following segment does not overwrite
                // earlier results.
                if (position >= data.length) {
                    return stringIndex
                }
                length = data[position].code
                position++
            }
        }

        private fun decodeChunk(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk is xored with 0xd first, on top of the positional mask.
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            for (i in chars.indices) {
                // With key 126, index 0 uses 126 xor 68 = 58 and index 1 uses 126 xor 121 = 7.
                val mask = when (i % 7) {
                    0 -> 68
                    1 -> 121
                    2 -> 94
                    3 -> 121
                    4 -> 79
                    5 -> 83
                    else -> 13
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }
}
