/*
 * Binds the Windows credential manager functions through JNA and defines the structures they
 * exchange. CredRead fills a PCREDENTIAL with a pointer to memory that Windows allocates, and the
 * CREDENTIAL(pointer) constructor copies that memory into Kotlin fields. By the Win32 contract,
 * that buffer is released with CredFree.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/** The Windows credential manager calls of Advapi32 (wide-character versions). */
interface CredAdvapi32 : StdCallLibrary {
    fun CredRead(targetName: String, type: Int, flags: Int, credential: PCREDENTIAL): Boolean

    fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean

    fun CredDelete(targetName: String, type: Int, flags: Int): Boolean

    fun CredFree(credential: Pointer)

    companion object {
        // Loaded on first use with the Unicode options. These pass Strings as wide strings and map
        // each name to its W variant, such as CredReadW.
        val INSTANCE: CredAdvapi32 by lazy { Native.load("Advapi32", CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS) }
    }
}

/** Win32 CREDENTIALW. */
@Structure.FieldOrder(
    "Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize", "CredentialBlob", "Persist",
    "AttributeCount", "Attributes", "TargetAlias", "UserName",
)
/**
 * The field order must match the member order of CREDENTIALW, because JNA lays out and reads
 * native memory in exactly that order.
 */
class CREDENTIAL() : Structure() {
    @JvmField var Flags: Int = 0
    @JvmField var Type: Int = 0
    @JvmField var TargetName: WString? = null
    @JvmField var Comment: WString? = null
    @JvmField var LastWritten: WinBase.FILETIME = WinBase.FILETIME()
    @JvmField var CredentialBlobSize: Int = 0
    /**
     * Points to CredentialBlobSize bytes of secret data. By the Win32 definition, this data is not
     * required to end with a terminator.
     */
    @JvmField var CredentialBlob: Pointer? = null
    @JvmField var Persist: Int = 0
    @JvmField var AttributeCount: Int = 0
    @JvmField var Attributes: Pointer? = null
    @JvmField var TargetAlias: WString? = null
    @JvmField var UserName: WString? = null

    /** The credential that Windows wrote at [pointer]. */
    constructor(pointer: Pointer) : this() {
        // useMemory points the structure at Windows' buffer, and read() then copies the native
        // values into the fields. Without read(), the fields would keep their defaults.
        useMemory(pointer)
        read()
    }
}

/** A pointer to a CREDENTIAL, filled in by CredRead. */
@Structure.FieldOrder("credential")
class PCREDENTIAL : Structure() {
    @JvmField var credential: Pointer? = null
}
