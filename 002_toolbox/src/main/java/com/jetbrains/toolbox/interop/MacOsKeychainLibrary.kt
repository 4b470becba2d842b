/*
 * Binds the macOS Security and Core Foundation keychain calls through JNA and declares the C
 * structures they exchange. Each Security call returns an OSStatus integer, which is compared with
 * the err constants here; errSecSuccess is success. To read attributes, the private helper builds
 * a SecKeychainAttributeInfo. SecKeychainItemCopyAttributesAndData uses it to fill a
 * SecKeychainAttributeList, which is later handed to SecKeychainItemFreeAttributesAndData. Error
 * text arrives as a CFString that CFStringGetLength and CFStringGetCharacterAtIndex can read and
 * CFRelease frees.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

const val errSecSuccess = 0
const val errSecUnimplemented: Int = -4
const val errSecItemNotFound: Int = -25300
const val errSecInvalidRecord: Int = -67701
const val errUserNameNotCorrect: Int = -25293
const val errSecUserCanceled: Int = -128

const val kSecFormatUnknown : Int = 0

/**
 * Packs the four characters into one big-endian four-character code with the first character in
 * the top byte: 'a' 0x61, 'c' 0x63, 'c' 0x63 and 't' 0x74 give 0x61636374.
 */
const val kSecAccountItemAttr: Int = 'a'.code shl 24 or ('c'.code shl 16) or ('c'.code shl 8) or 't'.code

/**
 * Builds the info in one native buffer, with each slot 4 bytes wide. With two ids, total is 8 and
 * the buffer is 16 bytes: tags fill bytes 0 to 7, and the shared formats view starts at byte 8.
 * Every format slot is set to kSecFormatUnknown, and info.tag holds the Memory object so the
 * buffer stays referenced while info is.
 */
private fun SecKeychainAttributeInfo(vararg ids: Int): SecKeychainAttributeInfo {
    val info = SecKeychainAttributeInfo()
    info.count = ids.size
    val tagSize = 4
    val total = tagSize * info.count.toLong()
    // Tags fill the first half of the buffer, formats the second half
    val tags = Memory(total * 2)
    info.tag = tags
    val formats = tags.share(total, total)
    info.format = formats
    var offset = 0
    ids.forEach { id ->
        tags.setInt(offset.toLong(), id)
        formats.setInt(offset.toLong(), kSecFormatUnknown)
        offset += tagSize
    }
    return info
}

/** The macOS Security framework's keychain calls (and the Core Foundation calls they need). */
interface MacOsKeychainLibrary : Library {
    fun SecKeychainAddGenericPassword(
        keychain: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray?,
        passwordLength: Int,
        passwordData: ByteArray?,
        itemRef: Pointer? = null,
    ): Int

    /**
     * Replaces the item's data with length bytes of data; a null attrList leaves the item's
     * attributes unchanged.
     */
    fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int

    /**
     * On errSecSuccess, passwordLength[0] and passwordData receive the secret, and the caller
     * frees it with SecKeychainItemFreeContent. When itemRef is given, it receives an item
     * reference for ModifyContent or Delete, which is released with CFRelease.
     */
    fun SecKeychainFindGenericPassword(
        keychainOrArray: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray?,
        passwordLength: IntArray?,
        passwordData: PointerByReference?,
        itemRef: PointerByReference?,
    ): Int

    fun SecKeychainItemCopyAttributesAndData(
        itemRef: Pointer,
        info: SecKeychainAttributeInfo,
        itemClass: IntByReference?,
        attrList: PointerByReference,
        length: IntByReference?,
        outData: PointerByReference?,
    ): Int

    fun SecKeychainItemFreeAttributesAndData(attrList: SecKeychainAttributeList, data: Pointer?): Int

    fun SecKeychainItemDelete(itemRef: Pointer): Int

    /**
     * The returned CFString is owned by the caller and must be freed with CFRelease; null means no
     * message was produced.
     */
    fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer?

    fun CFStringGetLength(theString: Pointer): Long

    /**
     * The CFIndex argument is mapped as Long, and the returned UTF-16 unit is mapped as Kotlin
     * Char.
     */
    fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char

    fun CFRelease(cf: Pointer)

    fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)
}

/** SecKeychainAttributeInfo: [count] attribute tags and formats, each an array of UInt32. */
@Structure.FieldOrder("count", "tag", "format")
class SecKeychainAttributeInfo : Structure() {
    @JvmField var count: Int = 0
    @JvmField var tag: Pointer? = null
    @JvmField var format: Pointer? = null
}

/** SecKeychainAttribute: one attribute's tag, data length and data. */
@Structure.FieldOrder("tag", "length", "data")
class SecKeychainAttribute : Structure() {
    @JvmField var tag: Int = 0
    @JvmField var length: Int = 0
    @JvmField var data: Pointer? = null
}

/** SecKeychainAttributeList: [count] attributes at [attr]. */
@Structure.FieldOrder("count", "attr")
class SecKeychainAttributeList : Structure() {
    @JvmField var count: Int = 0
    @JvmField var attr: Pointer? = null
}
