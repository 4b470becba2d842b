/*
 * Loads, through JNA with Unicode options, the native library named by decodeString and exposes
 * GetACP, the active ANSI code page. The name is computed during companion initialization. If
 * loading yields null, INSTANCE becomes a stub whose GetACP returns 0.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Functions that control language and locale settings for Windows
 */
internal interface Win32Nls : StdCallLibrary {
    companion object {
        val INSTANCE: Win32Nls = Native.load(
            decodeString(74, prepareChars("")),
            Win32Nls::class.java,
            W32APIOptions.UNICODE_OPTIONS
        ) ?: object : Win32Nls {
            override fun GetACP(): Int {
                return 0
            }
        }

        // Decodes an obfuscated string literal
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key xor a mask chosen by index mod 7, so positions 0, 7 and 14 share
         * one mask. The resulting string is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 110
                    1 -> 18
                    2 -> 114
                    3 -> 121
                    4 -> 84
                    5 -> 66
                    else -> 47
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun GetACP(): Int
}
