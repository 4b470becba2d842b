/*
 * Supplies ten String constants exposed as static fields through @JvmField. When the companion
 * initializes, buildStrings fills a ten-slot array from two encoded segments. decodeSegment splits
 * each segment into length-prefixed chunks, and decodeChunk unmasks each chunk; the constants then
 * read fixed slots 0 to 9.
 */
package com.jetbrains.toolbox.datamodel

class ProductOverviewAdditionalLinkType {
    companion object {
        /**
         * This is declared before the constants because companion properties initialize top to
         * bottom, so the array must exist before any strings[n] read.
         */
        private val strings: Array<String> = buildStrings()

        @JvmField
        val OTHER: String = strings[0]
        @JvmField
        val SLACK: String = strings[1]
        @JvmField
        val DOCUMENTATION: String = strings[2]
        @JvmField
        val ISSUE_TRACKER: String = strings[3]
        @JvmField
        val YOUTUBE: String = strings[4]
        @JvmField
        val TWITTER: String = strings[5]
        @JvmField
        val WHATS_NEW: String = strings[6]
        @JvmField
        val BLOG: String = strings[7]
        @JvmField
        val FEEDBACK: String = strings[8]
        @JvmField
        val HOMEPAGE: String = strings[9]

        private fun buildStrings(): Array<String> {
            val stringArray = Array(10) { "" }
            // The returned next free index lets the second segment fill on from where the first
            // stopped.
            val stringIndex = decodeSegment("", 5, 81, stringArray, 0)
            decodeSegment("", 8, 9, stringArray, stringIndex)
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
                if (position >= data.length) {
                    return stringIndex
                }
                // The char's code is the next chunk's length, and position then steps past that
                // length char.
                length = data[position].code
                position++
            }
        }

        private fun decodeChunk(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A one-char chunk gets an extra xor with 0x70 before the common mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            for (i in chars.indices) {
                // The mask repeats every seven chars, so index 7 reuses 13. With key 81, index 0
                // is xored with 81 xor 13 = 92.
                val mask = when (i % 7) {
                    0 -> 13
                    1 -> 54
                    2 -> 22
                    3 -> 24
                    4 -> 89
                    5 -> 104
                    else -> 112
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
