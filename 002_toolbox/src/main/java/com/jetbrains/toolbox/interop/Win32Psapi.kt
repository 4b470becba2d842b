/*
 * Exposes EnumProcesses from a native library loaded through JNA, and only on Windows; elsewhere
 * INSTANCE is null, so callers must check for it. Both the library name and the message of the
 * NullPointerException thrown when loading yields null are unpacked from one packed literal into
 * strings. This unpacking runs in the companion before INSTANCE is initialized.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OS
import com.sun.jna.Library
import com.sun.jna.Native

internal interface Win32Psapi : Library {
    companion object {
        // Length-prefixed segments of an obfuscated literal, decoded one by one
        private val strings: Array<String?> = arrayOfNulls<String>(2).also { result ->
            val packed = ""
            var count = 0
            // The first segment is 5 chars starting at offset 0, and the char right after each
            // segment gives the next segment's length as its code. With a next length of 3, chars
            // 0 to 4 form segment one, char 5 holds the length, and chars 6 to 8 form segment two.
            // The loop stops once offset reaches the literal's end, and the array holds two
            // segments.
            var segmentLength = 5
            var offset = -1
            while (true) {
                offset++
                result[count++] = decodeString(85, prepareChars(packed.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset >= packed.length) {
                    break
                }
                segmentLength = packed[offset].code
            }
        }

        val INSTANCE: Win32Psapi? = if (OS.isWindows())
            Native.loadLibrary(strings[0], Win32Psapi::class.java)
                ?: throw NullPointerException(strings[1])
        else null

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 69
                    1 -> 50
                    2 -> 20
                    3 -> 26
                    4 -> 64
                    5 -> 99
                    else -> 10
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * cb is the array size in bytes. On success, pBytesReturned[0] holds the bytes written, so the
     * process count is that value divided by 4.
     */
    fun EnumProcesses(pProcessIds: IntArray?, cb: Int, pBytesReturned: IntArray?): Boolean
}
