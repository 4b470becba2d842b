/*
 * Holds a serializable response carrying a status string and a numeric pid, both with defaults.
 * The status default is read from a private table that the companion's init block fills once, when
 * the class is loaded. The init loop walks length-prefixed chunks of two blobs, runs each chunk
 * through toCharBuffer and then decodeString with that blob's key, and stores the results in
 * order.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJApiUpdateNotificationResponse(
    val status: String = stringTable[2],
    val pid: Long = 0L
)
{
    companion object
    {
        private val stringTable: Array<String>

        // Changes cs in place: each char is XORed with i XOR a value picked by its position mod 7,
        // so positions 0 and 7 use the same value. Interning makes equal results share one
        // instance.
        private fun decodeString(i: Int, cs: CharArray): String
        {
            val size = cs.size
            for (i2 in 0 until size)
            {
                val i3 = when (i2 % 7)
                {
                    0 -> 5
                    1 -> 80
                    2 -> 91
                    3 -> 31
                    4 -> 117
                    5 -> 60
                    else -> 69
                }

                cs[i2] = (cs[i2].code xor (i xor i3)).toChar()
            }

            val str = String(cs)

            return str.intern()
        }

        private fun toCharBuffer(s: String): CharArray
        {
            val cs = s.toCharArray()
            if (cs.size < 2)
            {
                // Only single-char input gets this extra XOR before decodeString. Longer input is
                // returned unchanged.
                cs[0] = (cs[0].code xor 0x45).toChar()
            }

            return cs
        }

        init
        {
            // Both blobs hold length-prefixed chunks; the first is decoded with key 67, the second with key 71.
            val arrayOfStrings = Array(9) { "" }
            var index = 0
            var s = ""
            var length = s.length
            var chunkLength = '\n'.code
            var offset = -1
            var key = 67
            var secondBlob = false
            while (true)
            {
                // Skips the length char in front of each chunk. Starting offset at -1 lines the
                // first chunk up with the preset chunkLength.
                offset++
                arrayOfStrings[index++] = decodeString(
                    key, toCharBuffer(
                        s.substring(offset, offset + chunkLength)
                    )
                )
                offset += chunkLength
                if (offset < length)
                {
                    // The char right after a chunk gives the length of the next chunk.
                    chunkLength = s[offset].code
                    continue
                }
                // After the second blob is used up, the loop stops.
                if (secondBlob)
                {
                    break
                }
                s = ""
                length = s.length
                chunkLength = '-'.code
                offset = -1
                key = 71
                secondBlob = true
            }
            stringTable = arrayOfStrings
        }
    }
}
