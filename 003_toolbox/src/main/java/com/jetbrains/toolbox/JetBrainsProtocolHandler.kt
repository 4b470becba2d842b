/*
 * Routes a protocol invocation URL to the first registered handler that accepts it, after parsing
 * the URL and checking its scheme. The expected scheme and the log messages come from a string
 * table that the companion object restores when the class loads, by splitting packed segments into
 * chunks and decoding each one. Every rejection is logged and ends the call without throwing.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

class JetBrainsProtocolHandler(private val protocolHandlers: List<ProtocolHandler>) {
    /**
     * Handles an external request by routing it to the capable handler.
     *
     * @param protocolUrl   Protocol invocation URL to handle.
     */
    suspend fun handle(protocolUrl: String) {
        // A malformed URL is logged at warn level and dropped, so callers never see the parse
        // exception.
        val uri: URI = try {
            URI(protocolUrl)
        }
        catch (e: Throwable) {
            Logger.warn(PROT_PARSE + e.message)
            return
        }

        // The comparison is exact and case-sensitive, and a URI without a scheme yields null,
        // which never matches.
        if (uri.scheme != EXPECTED_SCHEME) {
            Logger.info(PROT_UNK_SCHEME + uri.scheme)
            return
        }

        // Handlers are tried in list order, so the first one that accepts the URI wins.
        val capableHandler = protocolHandlers.find { it.canHandle(uri) }
        if (capableHandler == null) {
            Logger.error(PROT_NO_HANDLER + protocolUrl)
            return
        }
        capableHandler.handle(uri)
    }

    companion object {
        /**
         * This table must be built before the fields below read it by index, so its declaration
         * has to stay above them.
         */
        private val STRINGS: Array<String> = unpackStrings()

        private val EXPECTED_SCHEME = STRINGS[0]
        private val PROT_NO_HANDLER = STRINGS[1]
        private val PROT_PARSE = STRINGS[2]
        private val PROT_UNK_SCHEME = STRINGS[3]

        /** Restores the encoded message table from its two packed segments. */
        private fun unpackStrings(): Array<String> {
            val strings = ArrayList<String>(5)
            unpack("", 9, 100, strings)
            unpack("", 25, 119, strings)
            return strings.toTypedArray()
        }

        /** Reads the chunks of [packed], each after the first preceded by a char holding its length. */
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var index = 0
            var length = firstLength
            while (true) {
                into += decode(key, packed.substring(index, index + length))
                index += length
                // The loop stops once the index reaches the end, and the next char then holds the
                // following chunk's length.
                if (index >= packed.length) return
                length = packed[index].code
                index++
            }
        }

        private fun decode(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 72
                    1 -> 27
                    2 -> 121
                    3 -> 2
                    4 -> 75
                    5 -> 93
                    else -> 117
                }
                // The mask cycles with period 7, so position 8 uses 27, the same as position 1.
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            // Interning returns the pooled canonical instance of the decoded text.
            return String(chars).intern()
        }
    }
}
