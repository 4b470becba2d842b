/*
 * Holds the download folder name, decoded once at class load with a key-and-salt XOR.
 */
@file:JvmName("DownloadManagerKt")

package com.jetbrains.toolbox

@JvmField
internal val DOWNLOAD_DIR: String = decode(62, mask(""))

private fun mask(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a one-char input gets this extra XOR.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x12).toChar()
    }
    return chars
}

// Strings are stored XOR-encoded and decoded on first use of this file
private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val salt = when (index % 7) {
            0 -> 26
            1 -> 13
            2 -> 63
            3 -> 105
            4 -> 111
            5 -> 118
            else -> 18
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
