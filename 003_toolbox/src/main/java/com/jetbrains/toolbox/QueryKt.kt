/*
 * Exposes one error-message constant that is decoded when the class loads. It uses the same chunk
 * XOR scheme with its own constants, and @JvmField with JvmName make it a static field of QueryKt
 * for Java callers.
 */
@file:JvmName("QueryKt")

package com.jetbrains.toolbox

@JvmField
val ERROR_MESSAGE: String = decode(85, prepare(""))

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x26).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 73
            1 -> 42
            2 -> 115
            3 -> 117
            4 -> 19
            5 -> 113
            else -> 38
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
