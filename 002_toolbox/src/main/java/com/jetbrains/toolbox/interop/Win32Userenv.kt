/*
 * Binds CreateEnvironmentBlock and DestroyEnvironmentBlock through JNA with Unicode options,
 * loading the library named by decodeString during companion initialization. A null load result
 * throws a NullPointerException through !!. Each block returned by CreateEnvironmentBlock must
 * later be passed to DestroyEnvironmentBlock.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface Win32Userenv : StdCallLibrary {
    companion object {
        val INSTANCE: Win32Userenv = Native.load(
            decodeString(101, prepareChars("")),
            Win32Userenv::class.java,
            W32APIOptions.UNICODE_OPTIONS
        )!!

        // Decodes an obfuscated string literal
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 126
                    2 -> 15
                    3 -> 24
                    4 -> 105
                    5 -> 82
                    else -> 32
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * On true, lpEnvironment receives the environment block for the user of phToken; inherit true
     * also merges in the current process's environment.
     */
    fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: HANDLE, inherit: Boolean): Boolean

    fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean
}
