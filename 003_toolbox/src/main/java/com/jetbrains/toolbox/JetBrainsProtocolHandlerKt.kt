@file:JvmName("JetBrainsProtocolHandlerKt")

package com.jetbrains.toolbox

/** Protocol invocation URL scheme to be used by Toolbox. */
@JvmField
val JETBRAINS_PROTOCOL_SCHEME: String = decodeScheme(31, "")

/** Restores an encoded string by xor-ing each char with the key and a position-dependent value. */
private fun decodeScheme(key: Int, encoded: String): String {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x57).toChar()
    }
    for (i in chars.indices) {
        val mix = when (i % 7) {
            0 -> 69
            1 -> 50
            2 -> 61
            3 -> 23
            4 -> 42
            5 -> 77
            else -> 87
        }
        chars[i] = (chars[i].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
}
