/*
 * Parses data URLs into a media type, a base64 flag and a payload, and turns the payload into
 * bytes. fromString matches the whole input against a regex taken from entry 0 of a string table.
 * That table is decoded at load with the same chunk scheme as CertificateTrustRequest, but with
 * its own keys and cycle. rawData then chooses base64 or percent decoding according to the flag.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.regex.Pattern

// Strings are stored XOR-encoded in packed segments and decoded once on first use.
// Each segment starts with a chunk of the given length; later chunk lengths are stored inline.
private val encodedStrings: Array<String?> = run {
    val strings = arrayOfNulls<String>(12)
    var index = 0
    for ((packed, firstLength, key) in listOf(Triple("", 31, 65), Triple("", 4, 112))) {
        var length = firstLength
        var position = 0
        while (true) {
            strings[index++] = decode(key, unmask(packed.substring(position, position + length)))
            position += length
            if (position >= packed.length) {
                break
            }
            length = packed[position].code
            position++
        }
    }
    strings
}

/**
 * Must stay below encodedStrings: top-level properties initialize in textual order, so moving this
 * line up would read a null entry.
 */
private val dataUrlRegex = Pattern.compile(encodedStrings[0])

private fun unmask(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x22).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // With key 65 at index 0, rot is 17 and the char is XORed with 80.
        val rot = when (i % 7) {
            0 -> 17
            1 -> 96
            2 -> 51
            3 -> 30
            4 -> 51
            5 -> 33
            else -> 34
        }
        chars[i] = (chars[i].code xor (key xor rot)).toChar()
    }
    return String(chars).intern()
}

data class DataUrl(
    val mediaType: String,
    val isBase64: Boolean,
    val data: String
) {
    companion object {
        fun fromString(value: String): DataUrl? {
            val matcher = dataUrlRegex.matcher(value)
            if (!matcher.matches()) {
                return null
            }
            val mediaType = matcher.group(1)
            // A nonempty second group marks the payload as base64.
            val isBase64 = matcher.group(2).isNotEmpty()
            val data = matcher.group(3)
            return DataUrl(mediaType, isBase64, data)
        }

        /** The bytes of URL-encoded data: each `%XX` is one byte, other characters stand as UTF-8. */
        fun percentDecode(data: String): ByteArray {
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < data.length) {
                if (data[i] == '%') {
                    // The two chars after '%' are read as hex, so "%2F" writes the byte 47;
                    // non-hex digits make toInt throw.
                    out.write(data.substring(i + 1, i + 3).toInt(16))
                    i += 3
                } else {
                    // Literal text up to the next '%' is encoded as one UTF-8 block, so "é" yields
                    // two bytes.
                    val end = data.indexOf('%', i).let { if (it < 0) data.length else it }
                    out.write(data.substring(i, end).toByteArray(StandardCharsets.UTF_8))
                    i = end
                }
            }
            return out.toByteArray()
        }
    }

    fun rawData(): ByteArray {
        return if (isBase64) {
            try {
                // The URL-safe alphabet is tried first; input containing '+' or '/' makes it
                // throw, and the standard alphabet is then tried, whose own failure propagates.
                Base64.getUrlDecoder().decode(data)
            } catch (e: IllegalArgumentException) {
                Base64.getDecoder().decode(data)
            }
        } else {
            percentDecode(data)
        }
    }

    override fun toString(): String {
        return encodedStrings[7] + mediaType + encodedStrings[9] + isBase64 + encodedStrings[2] + data + ""
    }
}
