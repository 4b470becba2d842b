/*
 * Decompresses XZ data held in memory: unpack passes the bytes to extractXZ, which reads them
 * through an XZInputStream, and turns any Throwable into a call to errorResult. That call's
 * message is built from strings the companion decodes once, at class load, by walking
 * length-prefixed chunks and XOR-ing each one.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import org.tukaani.xz.XZInputStream

class XZManager {
    fun unpack(bytes: ByteArray): ByteArray {
        return try {
            extractXZ(bytes)
        } catch (th: Throwable) {
            // Catching Throwable sends Errors here as well as Exceptions; a null message is
            // concatenated as the text null.
            errorResult(strings[2] + strings[0] + th.message,th)
        }
    }

    /**
     * use closes both streams even when reading fails, and the whole decompressed output is held
     * in memory.
     */
    private fun extractXZ(data: ByteArray): ByteArray = ByteArrayInputStream(data).use { byteArrayInputStream ->
        XZInputStream(
            byteArrayInputStream
        ).use { xzInputStream -> xzInputStream.readAllBytes() }
    }

    companion object {
        private val strings: Array<String>

        init {
            var stringIndex = 0
            val stringArray = Array(4) { "" }
            // Encoded strings are stored as length-prefixed chunks in two segments, each decoded with its own key
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 2
            var position = -1
            var key = 116
            var lastSegment = false
            // Each pass decodes one chunk and reads the next chunk's length from the character
            // after it; when a segment runs out, the loop switches once to the second segment and
            // then stops.
            while (true) {
                position++
                stringArray[stringIndex++] =
                    decodeString(key, toEncodedChars(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < packedLength) {
                    chunkLength = packed[position].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunkLength = 20
                position = -1
                key = 62
                lastSegment = true
            }
            strings = stringArray
        }

        private fun toEncodedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 0x4a.
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask: Int =
                    when (index % 7) {
                        0 -> 73
                        1 -> 126
                        2 -> 91
                        3 -> 38
                        4 -> 82
                        5 -> 54
                        else -> 74
                    }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
