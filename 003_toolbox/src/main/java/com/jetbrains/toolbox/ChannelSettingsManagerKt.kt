/*
 * Supplies the settings file name that ChannelSettingsManager uses, unmasked once at class load
 * with key 120. It uses the same scheme as that class's string table but its own per-position
 * masks.
 */
@file:JvmName("ChannelSettingsManagerKt")

package com.jetbrains.toolbox

// The value is kept masked and unmasked when the file class loads
@JvmField
val settingsFileName: String = unmask(120, prepare(""))

private fun prepare(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6a).toChar()
    }
    return chars
}

private fun unmask(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 79
            1 -> 80
            2 -> 27
            3 -> 54
            4 -> 67
            5 -> 117
            else -> 106
        }
        // At i = 0 with key 120, each character is XORed with 120 xor 79 = 55.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
