/*
 * Supplies the default service name for keychain entries and a helper that clears an entry. Its
 * strings come from a table that is decoded once, when the file class loads, using the same
 * chunked xor scheme as the keychain class but with its own lengths, keys and masks.
 */
@file:JvmName("KeychainKt")

package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Keychain

// String table, decoded once when the file class loads
private val STRINGS: Array<String> = decodeStrings()

/** The service that keychain entries use when the caller names none. */
val defaultKeychainService: String get() = STRINGS[2]

/**
 * Clears the entry by overwriting its secret with an empty string instead of removing it. This
 * goes through the receiver's normal write path, with whatever locking and error handling that
 * path has.
 */
fun Keychain.resetInKeychain(key: String, service: String = defaultKeychainService) {
    this.writeToKeychain(key, "", service)
}

/**
 * Uses the same two-pass chunk reader as the keychain class, here filling four slots. The first
 * pass starts with chunk length 3 and key 61, the second with 7 and 45.
 */
private fun decodeStrings(): Array<String> {
    val strings = arrayOfNulls<String>(4)
    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 3
    var key = 61
    var position = -1
    var lastPart = false
    while (true) {
        position++
        strings[count++] = decodeChunk(key, prepareChunk(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < dataLength) {
            // each further chunk is prefixed by its length
            chunkLength = data[position].code
            continue
        }
        if (lastPart) break
        data = ""
        dataLength = data.length
        chunkLength = 7
        key = 45
        position = -1
        lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

private fun prepareChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x62).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 96
            1 -> 65
            2 -> 120
            3 -> 21
            4 -> 19
            5 -> 5
            else -> 98
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
