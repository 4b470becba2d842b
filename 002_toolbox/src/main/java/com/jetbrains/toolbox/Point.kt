/*
 * Holds an immutable pair of integer coordinates whose text form places two labels around x and y.
 * The labels come from a private string table that the companion decodes once, when it is first
 * used. Decoding walks one length-prefixed block, masks any one-character entry, and XORs each
 * character with key 37 combined with a salt that repeats every seven positions.
 */
package com.jetbrains.toolbox

data class Point(val x: Int, val y: Int) {
    /**
     * For Point(3, 4) the result is entry 0, then 3, then entry 1, then 4.
     */
    override fun toString() = "${STRINGS[0]}$x${STRINGS[1]}$y"

    companion object {
        /** String table, stored as length-prefixed entries XOR-encoded with a fixed key. */
        private val STRINGS: Array<String> = decodeStrings()

        /**
         * Because this is a data class, any Point(0, 0) equals this shared instance.
         */
        val zero = Point(0, 0)

        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(2)
            val block = ""
            var index = 0
            var length = 8
            var offset = 0
            while (true) {
                // Each entry is masked first and then XORed; the loop stops once the offset
                // reaches the end of the block.
                strings[index++] = decodeChunk(37, maskSingleChar(block.substring(offset, offset + length)))
                offset += length
                if (offset >= block.length) break
                // the next entry's length is stored in the char right before it
                length = block[offset].code
                offset++
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun maskSingleChar(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only one-character entries get this extra XOR with 6, which is applied before
                // the salted pass.
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 64
                    1 -> 93
                    2 -> 30
                    3 -> 69
                    4 -> 45
                    5 -> 66
                    else -> 6
                }
                // At position 0 the salt is 64, so the character is XORed with 37 xor 64 = 101.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
