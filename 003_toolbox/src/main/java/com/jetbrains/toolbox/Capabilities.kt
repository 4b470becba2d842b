/*
 * Builds a map of facts about the running build and host OS and checks remote feed requirements
 * against it. Query evaluates the requirements and returns a list of issue strings. The map keys
 * and the log separator come from a string table that the companion object builds once from two
 * encoded blocks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

class Capabilities(overrideCapabilities: Map<String, Any?> = emptyMap()) {

    /**
     * Entries in overrideCapabilities are added last, so they replace built-in values with the
     * same key. Missing kernel version components become empty strings: components ["5", "15"]
     * give "5", "15" and "".
     */
    private val capabilities = mapOf(
        strings[4] to Version(Build.version),
        strings[10] to OS.type,
        strings[8] to OS.kernelName,
        strings[12] to OS.kernelVersion.components.getOrElse(0) { "" },
        strings[5] to OS.kernelVersion.components.getOrElse(1) { "" },
        strings[2] to OS.kernelVersion.components.getOrElse(2) { "" },
        strings[9] to OS.kernelVersion,
        strings[0] to OS.cpuArch,
        strings[3] to OS.glibcVersion
    ) + overrideCapabilities

    fun checkCompatibilityIssues(requirements: JsonObject): List<String> {
        return Query(capabilities).evaluate(requirements)
    }

    fun checkCompatibilityIssues(feedItem: RemoteFeedItem): List<String> {
        // A package without requirements is checked against an empty object.
        val requirements = feedItem.`package`.requirements ?: JsonObject(emptyMap<String, JsonElement>())
        return checkCompatibilityIssues(requirements)
    }

    fun dump() {
        for ((key, value) in capabilities) {
            // Writes one log line per capability, as key, separator, then value.
            Logger.info("$key${strings[1]}$value")
        }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table from two encoded blocks of length-prefixed chunks
        init {
            // The table holds 13 entries, filled in decoding order.
            val result = arrayOfNulls<String>(13)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 8
            var index = -1
            var key = 108
            var secondBlock = false
            while (true) {
                // Moves past the length character before the next chunk, or from -1 to 0 for the
                // first chunk.
                index++
                val chunk = encoded.substring(index, index + chunkLength)
                result[count++] = decode(key, toChars(chunk))
                index += chunkLength
                if (index < length) {
                    // The character after a chunk gives the length of the next chunk as its code
                    // value.
                    chunkLength = encoded[index].code
                    continue
                }
                // Once the first block is used up, decoding moves to the second block with another
                // key; after the second block it stops.
                if (secondBlock) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 8
                index = -1
                key = 55
                secondBlock = true
            }
            // Throws if fewer than 13 entries were decoded.
            strings = result.requireNoNulls()
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A single-character chunk gets an extra XOR with 0x28 before decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters and is combined with the block key.
                val mask = when (i % 7) {
                    0 -> 94
                    1 -> 41
                    2 -> 87
                    3 -> 114
                    4 -> 63
                    5 -> 32
                    else -> 40
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interned, so equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
