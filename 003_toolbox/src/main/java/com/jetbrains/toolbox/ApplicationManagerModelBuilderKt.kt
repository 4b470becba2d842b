/*
 * Defines a public ZoneId constant whose zone name is decoded when the file class loads, using
 * file-private helpers shaped like the builder's but with other masks; JvmName fixes the Java
 * facade class name.
 */
@file:JvmName("ApplicationManagerModelBuilderKt")

package com.jetbrains.toolbox

import java.time.ZoneId

/**
 * ZoneId.of throws if the decoded text is not a valid zone id, so loading this file would fail.
 */
val JETBRAINS_ACCOUNT_TIMEZONE: ZoneId = ZoneId.of(decodeString(96, prepareChars("")))

private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x22).toChar()
    }
    return chars
}

// XORs every char with the key and a mask that cycles over seven values
private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 62
            1 -> 47
            2 -> 12
            3 -> 4
            4 -> 99
            5 -> 55
            else -> 34
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
