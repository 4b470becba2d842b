package com.jetbrains.toolbox.accounts.oauth.space

@JvmField
val SPACE_BASE_URL: String = decodeChars(13, prepareChars(""))

// Applies the single-character mask before the keyed XOR pass
private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3f).toChar()
    }
    return chars
}

// XORs each character with the key and a mask picked by its position
private fun decodeChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 87
            1 -> 102
            2 -> 64
            3 -> 49
            4 -> 119
            5 -> 80
            else -> 63
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
