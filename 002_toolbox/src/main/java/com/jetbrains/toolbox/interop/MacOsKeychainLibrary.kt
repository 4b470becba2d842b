package com.jetbrains.toolbox.interop

import com.sun.jna.Memory

const val errSecSuccess = 0
const val errSecUnimplemented: Int = -4
const val errSecItemNotFound: Int = -25300
const val errSecInvalidRecord: Int = -67701
const val errUserNameNotCorrect: Int = -25293
const val errSecUserCanceled: Int = -128

const val kSecFormatUnknown : Int = 0

const val kSecAccountItemAttr: Int = 'a'.code shl 24 or ('c'.code shl 16) or ('c'.code shl 8) or 't'.code

private fun SecKeychainAttributeInfo(vararg ids: Int): SecKeychainAttributeInfo {
    val s = SecKeychainAttributeInfo()
    s.count = ids.size
    val tagSize = 4
    val total = tagSize * s.count.toLong()
    // Tags fill the first half of the buffer, formats the second half
    val mem = Memory(total * 2)
    s.tag = mem
    val fmt = mem.share(total, total)
    s.format = fmt
    var i = 0
    ids.forEach { id ->
        mem.setInt(i.toLong(), id)
        fmt.setInt(i.toLong(), kSecFormatUnknown)
        i += tagSize
    }
    return s
}
