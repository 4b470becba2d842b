package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.sun.jna.Memory

var remoteItems: Array<RemoteFeedItem>? = null

fun byteArrayPointer(data: ByteArray): CloseableMemory {
    val result = CloseableMemory(data.size + 1L)
    // Write the byte array
    result.write(0L, data, 0, data.size)
    // Write null-termination
    result.setByte(data.size.toLong(), 0.toByte())
    if (remoteItems != null) {
        RemoteFeedItem.setStrings(arrayOfNulls<String>(3))
    }

    return result
}

fun stringPointer(str: String): CloseableMemory {
    return byteArrayPointer(str.toByteArray(Charsets.UTF_8))

}

/** Native memory that is freed when closed (usable with `use { }`). */
class CloseableMemory(size: Long) : Memory(size)
