/*
 * Converts a string into a lazy sequence of its UTF-8 bytes. A private two-slot string table is
 * also decoded once, when the object initializes. Each length char is read and gives the size of
 * the chunk that follows it. Each chunk is XOR-decoded with seed 3 and stored in order.
 */
package com.jetbrains.toolbox

object Utf8BytesOfString : (String) -> Sequence<Byte> {

    // Decodes the string table from its encoded chunks
    private val strings: Array<String> = run {
        val decoded = Array(2) { "" }
        var count = 0
        val encoded = ""
        val length = "".length
        // ',' has code 44, so 44 is the length of the first chunk.
        var chunkLength = ','
        var pos = -1
        while (true) {
            pos++
            decoded[count++] = decodeString(3, toXorChars(encoded.substring(pos, pos + chunkLength.code)))
            pos += chunkLength.code
            if (pos >= length)
                break
            chunkLength = encoded[pos]
        }
        decoded
    }

    override fun invoke(text: String): Sequence<Byte> {
        // The whole string is encoded up front, and the sequence then walks the finished array. A
        // non-ASCII char such as "é" gives two bytes.
        return text.toByteArray(Charsets.UTF_8).asSequence()
    }

    private fun toXorChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x14).toChar()
        }
        return cs
    }

    // XORs each char with the seed and a key that repeats every 7 positions
    private fun decodeString(seed: Int, cs: CharArray): String {
        val length = cs.size
        for (index in 0 until length) {
            val c = cs[index]
            val key = when (index % 7) {
                0 -> 43
                1 -> 79
                2 -> 18
                3 -> 44
                4 -> 97
                5 -> 55
                else -> 20
            }
            // With seed 3, index 0 uses mask 3 xor 43 = 40, and index 1 uses 3 xor 79 = 76.
            cs[index] = (c.code xor  (seed xor key)).toChar()
        }
        return String(cs).intern()
    }
}
