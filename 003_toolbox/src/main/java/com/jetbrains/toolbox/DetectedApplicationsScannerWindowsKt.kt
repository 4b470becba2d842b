/*
 * Builds a fixed lookup map from strings decoded at class load: packed tables are split by length
 * prefixes, XORed back char by char, then paired by index.
 */
@file:JvmName("DetectedApplicationsScannerWindowsKt")

package com.jetbrains.toolbox

/**
 * Each decoded index 0 through 13 appears exactly once here, seven as keys and seven as values.
 */
val ourVsMarketingVersionsMap: Map<String, String> = unpackStrings().let { strings ->
    mapOf(
        strings[6] to strings[7],
        strings[1] to strings[3],
        strings[11] to strings[2],
        strings[10] to strings[5],
        strings[0] to strings[8],
        strings[9] to strings[13],
        strings[4] to strings[12],
    )
}

// Decodes the two packed string tables in order
private fun unpackStrings(): List<String> {
    val strings = ArrayList<String>(14)
    // The second table appends after the first, so call order fixes each entry's index.
    unpack("", 4, 97, strings)
    unpack("", 4, 33, strings)
    return strings
}

// Each entry after the first is prefixed by a char holding its length
private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
    var length = firstLength
    var start = 0
    while (true) {
        into += decode(key, mask(packed.substring(start, start + length)))
        start += length
        if (start >= packed.length) {
            break
        }
        // E.g. with firstLength 4, chars 0–3 are entry one and char 4 holds the next entry's
        // length.
        length = packed[start].code
        start++
    }
}

private fun mask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x58).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // Salt repeats every seven chars, so index 8 reuses index 1's salt.
        val salt = when (index % 7) {
            0 -> 84
            1 -> 95
            2 -> 40
            3 -> 14
            4 -> 41
            5 -> 68
            else -> 88
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
