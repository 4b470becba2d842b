/*
 * Stores and looks up passwords in the Linux Secret Service through libsecret, loaded with JNA.
 * Loading happens once per instance; if it fails, the instance reports itself unavailable and both
 * operations return without touching native code. The library name, schema name and attribute
 * names are rebuilt at runtime by XOR routines in the companion object. The schema and
 * attribute-name pointers are built lazily on first use, then reused by every lookup and store.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

class LinuxLibsecretKeychainBackend : KeychainBackend {
    /**
     * Catches Throwable rather than Exception, so a missing native library (an Error such as
     * UnsatisfiedLinkError) leaves library null instead of failing construction.
     */
    private val library: SecretLibrary? = try {
        Native.load(strings[0], SecretLibrary::class.java)
    } catch (t: Throwable) {
        Logger.info(strings[4] + t.message); null
    }

    /**
     * These pointers live for the whole instance and are shared by schema creation and every
     * call's attribute list.
     */
    private val serverAttributeNamePointer: CloseableMemory by lazy { stringPointer(decodeServerString(70, prepareServerChars(""))) }
    private val userAttributeNamePointer: CloseableMemory by lazy { stringPointer(decodeUserString(32, prepareUserChars(""))) }
    /**
     * Only reached from getPassword and setPassword after isAvailable is true, so the non-null
     * assertion on library holds; the trailing null ends the name/type varargs list.
     */
    private val schema: Pointer by lazy {
        // flags 2, both attributes of type 0
        library!!.secret_schema_new(
            decodeSchemaString(125, prepareSchemaChars("")),
            2,
            serverAttributeNamePointer, 0,
            userAttributeNamePointer, 0,
            null)
    }

    override fun isAvailable(): Boolean = library != null

    override fun getPassword(service: String, account: String): String? {
        if (!isAvailable()) return null

        // Each native string is closed by use once the call returns, innermost first. The lookup's
        // result becomes the value of the nested use blocks and so of the method.
        return stringPointer(service).use { servicePtr ->
            stringPointer(account).use { accountPtr ->
                val error = GErrorByRef()
                // Attributes go as name/value pointer pairs ended by null, matching the pairs used
                // by setPassword, so a lookup only matches items stored with the same service and
                // account.
                library!!.secret_password_lookup_sync(schema, null, error,
                                                      serverAttributeNamePointer, servicePtr,
                                                      userAttributeNamePointer, accountPtr,
                                                      null)
            }
        }
    }

    override fun setPassword(service: String, account: String, password: String) {
        if (!isAvailable()) return

        stringPointer(service).use { servicePtr ->
            stringPointer(account).use { accountPtr ->
                stringPointer(password).use { passwordPtr ->
                    val error = GErrorByRef()
                    // servicePtr appears twice: once among the fixed arguments ahead of the
                    // password, and again as the server attribute value.
                    library?.secret_password_store_sync(schema, null, servicePtr, passwordPtr, null, error,
                                                        serverAttributeNamePointer, servicePtr,
                                                        userAttributeNamePointer, accountPtr,
                                                        null)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        var sharedImpls: Array<ApplicationManagerImpl?> = arrayOfNulls(2)

        private val strings = arrayOfNulls<String>(7)

        // Unpacks the encoded strings: two packed blocks, each a sequence of length-prefixed chunks
        init {
            // Two blocks are unpacked in turn, each with its own starting chunk length and key;
            // decoded chunks fill strings in order.
            var index = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 8
            var position = -1
            var key = 14
            var secondBlock = false
            while (true) {
                // Position starts at -1 so the first increment lands on 0. Later passes step past
                // the length character read at the end of the previous pass. For example, a first
                // chunk of 8 covers positions 0 to 7, position becomes 8, packed[8] gives the next
                // length, and the next read starts at 9.
                position++
                val chunk = packed.substring(position, position + chunkLength)
                strings[index++] = decodeString(key, prepareChars(chunk))
                position += chunkLength
                if (position < packedLength) {
                    chunkLength = packed[position].code
                    continue
                }
                // When the first block runs out, the state is reset once for the second block with
                // chunk length 7 and key 95. The flag makes the second exhaustion end the loop.
                if (secondBlock) break
                packed = ""
                packedLength = packed.length
                chunkLength = 7
                position = -1
                key = 95
                secondBlock = true
            }
        }

        /**
         * Only a one-character input is changed, with its character XORed by 8; longer inputs pass
         * through unchanged, so all their changes come from decodeString.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 8).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask that cycles every 7 positions. With key 14,
         * index 0 uses 14 xor 40 = 38, and index 7 reuses it. intern() makes equal results share
         * one String instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 40
                    1 -> 39
                    2 -> 70
                    3 -> 127
                    4 -> 41
                    5 -> 46
                    else -> 8
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Same scheme as prepareChars and decodeString: single characters are XORed with 1, and
         * the schema name is decoded with key 125.
         */
        private fun prepareSchemaChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        private fun decodeSchemaString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 111
                    1 -> 68
                    2 -> 27
                    3 -> 52
                    4 -> 50
                    5 -> 19
                    else -> 1
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Same scheme for the server attribute name: single characters are XORed with 0xe, and
         * decoding uses key 70.
         */
        private fun prepareServerChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        private fun decodeServerString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 36
                    1 -> 111
                    2 -> 106
                    3 -> 104
                    4 -> 65
                    5 -> 31
                    else -> 14
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Same scheme for the user attribute name: single characters are XORed with 0x28, and
         * decoding uses key 32.
         */
        private fun prepareUserChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decodeUserString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 118
                    1 -> 8
                    2 -> 117
                    3 -> 53
                    4 -> 93
                    5 -> 119
                    else -> 40
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
