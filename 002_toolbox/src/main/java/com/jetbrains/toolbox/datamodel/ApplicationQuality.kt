/*
 * Describes a release quality level loaded through kotlinx.serialization; lower order ranks better
 * and only positive order counts as valid. The companion's init rebuilds a string table by XOR
 * decoding, and the default quality then takes its name from that table.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationQuality(
    val description: String = "",
    val name: String = "",
    @SerialName("order_value") val order: Int,
    @SerialName("name_i18n") val nameTranslated: Map<String, String> = emptyMap(),
    @SerialName("description_i18n") val descriptionTranslated: Map<String, String> = emptyMap()
) {
    val isValid: Boolean get() = order > 0
    /**
     * A lower order wins, so order 1 is better than 10000.
     */
    infix fun isBetterThan(q: ApplicationQuality): Boolean = order < q.order
    companion object {
        /**
         * Declared before the init block, so it is filled before default reads entry 16.
         */
        private var strings: Array<String> = arrayOf()

init {
        val datas: Array<String> = Array(17) { "" }
        var index = 0

        fun stringToChars(str: String): CharArray {
    val chars = str.toCharArray()

    // Single-char chunks get an extra XOR with 113 before the per-position pass.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 113).toChar()
    }

    return chars
}

fun decryptString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The position key repeats every 7 chars; index 8 uses 11, XORed with the segment key.
        val charKey = when (i % 7) {
            0 -> 42
            1 -> 11
            2 -> 19
            3 -> 1
            4 -> 94
            5 -> 77
            else -> 0x71
        }

        val k = key xor charKey
        chars[i] = ((chars[i].code) xor k).toChar()
    }

    return String(chars).intern()
}

// A segment is a run of chunks; every chunk after the first is preceded by a char holding its length.
fun decodeSegment(data: String, firstLength: Int, key: Int) {
    var length = firstLength
    var startIndex = -1

    while (true) {
        startIndex++
        datas[index++] = decryptString(key, stringToChars(data.substring(startIndex, startIndex + length)))

        startIndex += length
        if (startIndex >= data.length) {
            break
        }
        // The char after each chunk gives the next chunk's length, and the startIndex++ at the
        // loop top skips it.
        length = data[startIndex].code
    }
}

decodeSegment("", 11, 41)
decodeSegment("", 17, 95)

strings = datas
    }

        /**
         * Order 10000 lets any quality with a lower positive order beat it.
         */
        @JvmStatic
        val default = ApplicationQuality("", strings[16], 10000)
    }
}
