/*
 * Builds, once at class load, a three-entry string table by splitting a packed source into chunks
 * and unmasking each one with a position-dependent XOR. It then exposes a sequence builder that
 * yields the parts of the preferences path, two of which come from that table.
 */
package com.jetbrains.toolbox

object PreferencesPath {

    private val strings: Array<String>

    init {
        val decoded = arrayOfNulls<String>(3)
        val packed = ""
        var next = 0
        var length = 47
        var index = 0
        while (true) {
            decoded[next++] = decodeString(84, toXorChars(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) {
                break
            }
            // Every chunk after the first starts with one char whose code is that chunk's length,
            // and the index then steps past that char.
            length = packed[index].code
            index++
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    /** Yields the parts that are joined into the preferences path. */
    val block: suspend SequenceScope<String>.() -> Unit = {
        yield("")
        yield("")
        yield("")
        yield(strings[2])
        yield("")
        yield(strings[1])
    }

    private fun toXorChars(s: String): CharArray {
        val charArr = s.toCharArray()
        if (charArr.size < 2) {
            val _xc = (charArr[0].code xor 71).toChar()
            charArr[0] = _xc
        }
        return charArr
    }

    private fun decodeString(seed: Int, charArr: CharArray): String {
        for (i in charArr.indices) {
            // The mask repeats every 7 chars, so index 8 gives 8 % 7 = 1 and its char is XORed
            // with seed xor 23.
            val mask = seed xor when (i % 7) {
                0 -> 66
                1 -> 23
                2 -> 25
                3 -> 79
                4 -> 29
                5 -> 23
                else -> 71
            }
            charArr[i] = (charArr[i].code xor mask).toChar()
        }
        return String(charArr).intern()
    }
}
