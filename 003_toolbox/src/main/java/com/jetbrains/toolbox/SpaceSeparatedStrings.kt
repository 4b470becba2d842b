/*
 * Decodes a five-slot string table once, when the object initializes, and emits four of its
 * entries separated by single spaces into a sequence builder. The table is read from an encoded
 * string in which each length char is followed by a chunk of that many chars. Every chunk passes
 * through toXorChars and decodeString before it is stored. A first source is decoded with seed 85,
 * then a second source with seed 122.
 */
package com.jetbrains.toolbox

import kotlin.sequences.SequenceScope

object SpaceSeparatedStrings {

    // Decodes the string table from its encoded chunks; the first pass uses seed 85, the second seed 122
    private val strings: Array<String> = run {
        val decoded = Array(5) { "" }
        var count = 0
        var encoded = ""
        var length = "".length
        // The code of this char is the length of the next chunk; '/' has code 47.
        var chunkLength = '/'
        var pos = -1
        outer@ while (true) {
            var seed = 85
            // Steps past the length char so the chunk starts right after it.
            pos++
            var chunk = encoded.substring(pos, pos + chunkLength.code)
            var state = -1
            while (true) {
                val value = decodeString(seed, toXorChars(chunk))
                // State -1 means the chunk came from the first source with seed 85. State 0 means
                // it came from the second source with seed 122.
                when (state) {
                    0 -> {
                        // count is shared by both passes, so entries from the second source are
                        // stored after those from the first.
                        decoded[count++] = value
                        pos += chunkLength.code
                        if (pos >= length)
                            break@outer
                        chunkLength = encoded[pos]
                    }
                    else -> {
                        decoded[count++] = value
                        pos += chunkLength.code
                        if (pos < length) {
                            chunkLength = encoded[pos]
                            continue@outer
                        }
                        // Once the first source is used up, the position and length are reset so
                        // the second source can be read. Its first chunk is 2 chars long.
                        encoded = ""
                        length = "".length
                        chunkLength = '\u0002'
                        pos = -1
                    }
                }
                seed = 122
                pos++
                chunk = encoded.substring(pos, pos + chunkLength.code)
                state = 0
            }
        }
        decoded
    }

    /**
     * Must run inside a sequence builder. It yields seven elements: table entries 2, 4, 3 and 1,
     * with " " between each pair.
     */
    suspend fun SequenceScope<String>.yieldStrings() {
        yield(strings[2])
        yield(" ")
        yield(strings[4])
        yield(" ")
        yield(strings[3])
        yield(" ")
        yield(strings[1])
    }

    private fun toXorChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x42).toChar()
        }
        return cs
    }

    // XORs each char with the seed and a key that repeats every 7 positions
    private fun decodeString(seed: Int, cs: CharArray): String {
        val length = cs.size
        for (index in 0 until length) {
            val c = cs[index]
            val key = when (index % 7) {
                0 -> 57
                1 -> 58
                2 -> 8
                3 -> 23
                4 -> 105
                5 -> 48
                else -> 66
            }
            // At index 0, seed 85 gives the mask 85 xor 57 = 108, and seed 122 gives 122 xor 57 =
            // 67.
            cs[index] = (c.code xor (seed xor key)).toChar()
        }
        return String(cs).intern()
    }
}
