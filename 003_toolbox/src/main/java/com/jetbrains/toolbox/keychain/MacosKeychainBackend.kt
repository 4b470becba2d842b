/*
 * Stores and reads generic passwords in the macOS keychain through a JNA binding, keyed by service
 * and account names encoded as UTF-8 bytes. The library field is loaded once per instance; if
 * loading fails, a stub takes its place whose status-returning calls all answer -4, so the methods
 * still run and take their error paths. getPassword and setPassword each begin with a lookup by
 * service and account, and their status codes pass through checkForError. setPassword deletes the
 * item for an empty password, adds one when none exists, and otherwise replaces its content.
 * User-facing texts come from the companion's strings table, which is filled when the class is
 * initialized.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeInfo
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger

class MacosKeychainBackend : KeychainBackend {
    /**
     * Native.load binds the interface to the library named by strings[11]; catching Throwable also
     * covers link errors, so a missing library never stops construction.
     */
    private val library: MacOsKeychainLibrary = try {
        Native.load(strings[11], MacOsKeychainLibrary::class.java)
    } catch (e: Throwable) {
        Logger.error(e, strings[8])
        // Fallback used when the native library cannot be loaded: every call fails with status -4.
        object : MacOsKeychainLibrary {
            override fun SecKeychainAddGenericPassword(
                keychain: Pointer?,
                serviceNameLength: Int,
                serviceName: ByteArray,
                accountNameLength: Int,
                accountName: ByteArray?,
                passwordLength: Int,
                passwordData: ByteArray?,
                itemRef: Pointer?
            ): Int = -4

            override fun SecKeychainItemModifyContent(
                itemRef: Pointer,
                attrList: Any?,
                length: Int,
                data: ByteArray?
            ): Int = -4

            override fun SecKeychainFindGenericPassword(
                keychainOrArray: Pointer?,
                serviceNameLength: Int,
                serviceName: ByteArray,
                accountNameLength: Int,
                accountName: ByteArray?,
                passwordLength: IntArray?,
                passwordData: PointerByReference?,
                itemRef: PointerByReference?
            ): Int = -4

            override fun SecKeychainItemCopyAttributesAndData(
                itemRef: Pointer,
                info: SecKeychainAttributeInfo,
                itemClass: IntByReference?,
                attrList: PointerByReference,
                length: IntByReference?,
                outData: PointerByReference?
            ): Int = -4

            override fun SecKeychainItemFreeAttributesAndData(
                attrList: SecKeychainAttributeList,
                data: Pointer?
            ): Int = -4

            override fun SecKeychainItemDelete(itemRef: Pointer): Int = -4

            // The stub returns no message object, so checkForError takes its branch that appends
            // the bare status number.
            override fun SecCopyErrorMessageString(
                status: Int,
                reserved: Pointer?
            ): Pointer? = null

            override fun CFStringGetLength(theString: Pointer): Long = 0L
            override fun CFStringGetCharacterAtIndex(
                theString: Pointer,
                idx: Long
            ): Char = 0.toChar()

            override fun CFRelease(cf: Pointer) {}

            override fun SecKeychainItemFreeContent(
                attrList: Pointer?,
                data: Pointer?
            ) {
            }
        }
    }

    /**
     * Only the platform is checked here, so this returns true on a Mac even when the stub library
     * is in use.
     */
    override fun isAvailable(): Boolean = OS.isMac

    /**
     * Returns null when the lookup status is -25293 or -128, or when no password data pointer
     * comes back; any other status still reaches the pointer check.
     */
    override fun getPassword(service: String, account: String): String? {
        val accountBytes = account.toByteArray(Charsets.UTF_8)
        // One-element array the native call fills with the password's byte length, read back when
        // the bytes are copied.
        val passwordLength = IntArray(1)
        val passwordDataRef = PointerByReference()
        val itemRef = PointerByReference()
        val serviceBytes = service.toByteArray(Charsets.UTF_8)
        val status = library.SecKeychainFindGenericPassword(
            null,
            serviceBytes.size,
            serviceBytes,
            accountBytes.size,
            accountBytes,
            passwordLength,
            passwordDataRef,
            itemRef
        )
        return when (checkForError(strings[1], status)) {
            -25293,
            -128 -> null
            else -> {
                val pointer = passwordDataRef.value ?: return null
                // The bytes are copied out of native memory before being freed below, so the
                // returned String never points into released memory.
                val data = pointer.getByteArray(0, passwordLength[0])
                val password = String(data, Charsets.UTF_8)
                // The buffer came from the keychain, so it is released through the keychain's own
                // free call.
                library.SecKeychainItemFreeContent(null, pointer)
                password
            }
        }
    }

    /**
     * An empty password means "remove the entry"; otherwise the entry is created or overwritten,
     * and nothing is returned, since callers get no status.
     */
    override fun setPassword(service: String, account: String, password: String) {
        val serviceBytes = service.toByteArray(Charsets.UTF_8)
        val accountBytes = account.toByteArray(Charsets.UTF_8)
        if (password.isEmpty()) {
            val itemRef = PointerByReference()
            // Passing null for length and data asks only for the item reference, so no password
            // bytes are copied just to delete.
            val status = library.SecKeychainFindGenericPassword(
                null,
                serviceBytes.size,
                serviceBytes,
                accountBytes.size,
                accountBytes,
                null,
                null,
                itemRef
            )
            // Status -67701 and item-not-found both end the call quietly: there is nothing to
            // delete.
            when (status) {
                -67701,
                errSecItemNotFound -> return
                else -> {
                    checkForError(strings[4], status)
                    val item = itemRef.value
                    if (item != null) {
                        checkForError(strings[10], library.SecKeychainItemDelete(item))
                        // The found item reference is owned by this code and released after
                        // deletion, whether or not deletion succeeded.
                        library.CFRelease(item)
                    }
                }
            }
            return
        }

        val existingItemRef = PointerByReference()
        // The return of checkForError is not acted on here; the branch below depends only on
        // whether an item reference came back.
        checkForError(
            strings[6],
            library.SecKeychainFindGenericPassword(
                null,
                serviceBytes.size,
                serviceBytes,
                accountBytes.size,
                accountBytes,
                null,
                null,
                existingItemRef
            )
        )

        val passwordData = password.toByteArray(Charsets.UTF_8)
        val existingItem = existingItemRef.value
        if (existingItem == null) {
            checkForError(
                strings[7],
                library.SecKeychainAddGenericPassword(
                    null,
                    serviceBytes.size,
                    serviceBytes,
                    accountBytes.size,
                    accountBytes,
                    passwordData.size,
                    passwordData
                )
            )
        } else {
            // The account attribute is passed again with the new content; for an empty account its
            // data pointer is left unset, with length 0.
            val attribute = SecKeychainAttribute().apply {
                tag = kSecAccountItemAttr
                length = accountBytes.size
                if (accountBytes.isNotEmpty()) {
                    data = Memory(accountBytes.size.toLong()).also {
                        it.write(0, accountBytes, 0, accountBytes.size)
                    }
                }
                // write() copies the Kotlin fields into the structure's native memory, which must
                // happen before its pointer goes into the list.
                write()
            }
            val attrList = SecKeychainAttributeList().apply {
                count = 1
                attr = attribute.pointer
            }
            checkForError(
                strings[9],
                library.SecKeychainItemModifyContent(
                    existingItem,
                    attrList,
                    passwordData.size,
                    passwordData
                )
            )
            // Released only on the modify path; the add path never receives an item reference to
            // release.
            library.CFRelease(existingItem)
        }
        // Zeroing the UTF-8 copy limits how long the secret stays in this array; the String
        // argument itself cannot be wiped.
        passwordData.fill(0)
    }

    /**
     * Success and item-not-found pass straight through; any other status has its description built
     * from the keychain message string, and the same status is returned either way.
     */
    private fun checkForError(message: String, status: Int): Int {
        when (status) {
            errSecItemNotFound,
            errSecSuccess -> return status
        }
        val errorMessage = library.SecCopyErrorMessageString(status, null)
        // Describes the failure; callers only receive the status code.
        val logMessage = StringBuilder(message).append(strings[15])
        if (errorMessage == null) {
            logMessage.append(status)
        } else {
            val len = library.CFStringGetLength(errorMessage)
            // The CFString is read one UTF-16 unit at a time, with its length narrowed to Int for
            // the array size.
            val chars = CharArray(len.toInt())
            for (i in chars.indices) {
                chars[i] = library.CFStringGetCharacterAtIndex(errorMessage, i.toLong())
            }
            // The message string is owned by this code, so it is released after copying and before
            // it could leak.
            library.CFRelease(errorMessage)
            logMessage.append(chars).append(strings[12]).append(status).append(')')
        }
        return status
    }

    companion object {
        private const val errSecSuccess = 0
        private const val errSecItemNotFound = -25300
        private const val kSecAccountItemAttr = 1633903476

        private val strings: Array<String>

        // Decodes the class's encoded string table.
        init {
            // Nineteen slots; the cast below assumes both passes together fill every one.
            val decoded = arrayOfNulls<String>(19)
            var count = 0
            var encoded = ""
            var encodedLength = encoded.length
            var chunkLength = 7
            var offset = -1
            var key = 40
            var lastPart = false
            while (true) {
                // Each chunk starts one position past the previous length marker, and the
                // character just after a chunk holds the next chunk's length.
                offset++
                decoded[count++] = decodeChunk(key, prepareChunk(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < encodedLength) {
                    chunkLength = encoded[offset].code
                    continue
                }
                // A second segment with its own key is processed once the first ends; lastPart
                // stops the loop after that pass.
                if (lastPart) break
                encoded = ""
                encodedLength = encoded.length
                chunkLength = 7
                offset = -1
                key = 105
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Single-character chunks get an extra fixed XOR on their only character before the
            // shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 by position and is combined with the pass key, so
                // the same character decodes differently at different positions.
                val mask = when (i % 7) {
                    0 -> 126
                    1 -> 84
                    2 -> 47
                    3 -> 89
                    4 -> 20
                    5 -> 94
                    else -> 25
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded texts share one String instance.
            return String(chars).intern()
        }
    }
}
