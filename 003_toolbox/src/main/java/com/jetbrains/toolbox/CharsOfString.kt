/*
 * Exposes a function object that turns a string into a lazy sequence of its chars. A private value
 * is also built once, when the object initializes, by XOR-decoding a char array.
 */
package com.jetbrains.toolbox

object CharsOfString : (String) -> Sequence<Char> {

    private val parameterName = decodeString(83, toXorChars(""))

    override fun invoke(s: String): Sequence<Char> {
        return s.asSequence()
    }

    private fun toXorChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x50).toChar()
        }
        return cs
    }

    // XORs each char with the seed and a key that repeats every 7 positions
    private fun decodeString(seed: Int, cs: CharArray): String {
        val length = cs.size
        for (index in 0 until length) {
            val c = cs[index]
            val key = when (index % 7) {
                0 -> 97
                1 -> 85
                2 -> 63
                3 -> 27
                4 -> 34
                5 -> 87
                else -> 80
            }
            // The seed and the position key are combined first. For example, at index 0 the mask
            // is 83 xor 97 = 50, and that is XORed into the char.
            cs[index] = (c.code xor (seed xor key)).toChar()
        }
        return String(cs).intern()
    }
}
