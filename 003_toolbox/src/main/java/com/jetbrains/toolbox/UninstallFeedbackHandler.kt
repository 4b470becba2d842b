/*
 * Offers uninstall feedback when an application is removed. onApplicationUninstalled reads the
 * feedback from the removed item's feed entry and scans the installed applications for another
 * non-detected channel of the same type. Only if none is found does it log and pass the item and
 * feedback to the injected openUrl callback. The handler name and log text come from a string
 * table, built once in the companion initializer from length-prefixed chunks that toChars and
 * decode turn into strings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UninstallFeedback
import org.tinylog.kotlin.Logger

/**
 * Handle uninstall feedback.
 *
 * Opens the feedback url of an uninstalled application, unless it is still installed from another channel.
 */
class UninstallFeedbackHandler(private val locals: LocalApplications, private val openUrl: (RemoteFeedItem, UninstallFeedback) -> Unit) :
    ApplicationHandler() {

    override val name: String
        get() = strings[2]

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        // Items without an uninstall feedback entry are ignored, so nothing is logged or opened
        // for them.
        val feedback = item.feedItem.uninstall?.feedback ?: return
        for (other in locals.localInstalledFeed) {
            // Only a different channel of the same application type counts, and detected installs
            // are skipped. Removing one channel while another managed channel remains therefore
            // stays silent.
            if (other.applicationType == item.applicationType && other.channelId != item.channelId && !other.isDetected) {
                // Another channel of this application is still installed, don't suggest.
                Logger.info(strings[4] + item.applicationType)
                return
            }
        }
        Logger.info(strings[0] + item.applicationType + strings[5])
        openUrl(item.feedItem, feedback)
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table in chunks, each chunk prefixed by its length.
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var source = ""
            var length = "".length
            var chunkLength = '3'.code
            var index = -1
            // Each pass skips the length character, decodes the next chunkLength characters into
            // the next slot and reads the following character as the next length. When the first
            // source ends, the else branch swaps in the second source, and the inner loop runs
            // with key 92 and pass 0 until that source ends.
            outer@ while (true) {
                var key = 115
                index++
                var chunk = source.substring(index, index + chunkLength)
                var pass = -1
                while (true) {
                    val value = decode(key, toChars(chunk))
                    when (pass) {
                        0 -> {
                            decoded[count++] = value
                            index += chunkLength
                            if (index >= length) {
                                break@outer
                            }
                            chunkLength = source[index].code
                        }
                        else -> {
                            decoded[count++] = value
                            index += chunkLength
                            if (index < length) {
                                chunkLength = source[index].code
                                continue@outer
                            }
                            source = ""
                            length = "".length
                            chunkLength = '-'.code
                            index = -1
                        }
                    }
                    key = 92
                    index++
                    chunk = source.substring(index, index + chunkLength)
                    pass = 0
                }
            }
            // The unchecked cast assumes that all six slots were filled.
            strings = decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 4 before decode.
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions and is combined with the key, so for key 115
                // at position 0 each character is XORed with 115 xor 45 = 94.
                val mask = when (i % 7) {
                    0 -> 45
                    1 -> 113
                    2 -> 115
                    3 -> 66
                    4 -> 74
                    5 -> 113
                    else -> 4
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
