/*
 * Loads and saves per-channel settings as a text file in each channel's directory, using the
 * shared SelfSettings codecs. Loading returns defaults when the file is missing and null on any
 * failure. Saving skips null settings and detected channels, and writes only when the newly
 * encoded text differs from what is on disk. After a successful write it fires
 * channelSettingsUpdated so subscribers can react. Log messages come from a string table that the
 * companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import java.io.File
import org.tinylog.kotlin.Logger

class ChannelSettingsManager : ChannelSettingsManagerBase() {

    private fun getSettingsFile(channel: LocalChannel) = File(channel.channelDirectory, settingsFileName)

    /**
     * Only this class can emit the signal; outside code gets just the slot through
     * channelSettingsUpdated.
     */
    private val emitChannelSettingsUpdated = Signal<LocalChannel>()

    val channelSettingsUpdated: Slot<LocalChannel>
        get() = emitChannelSettingsUpdated.slot

    override fun loadChannelSettings(channel: LocalChannel): ChannelSettings? {
        return try {
            val settingsFile = getSettingsFile(channel)

            // A missing file is not an error: the channel gets default settings rather than null.
            if (!settingsFile.exists()) {
                return ChannelSettings()
            }

            SelfSettings.parser.decodeFromString(ChannelSettings.serializer(), settingsFile.readText())
        } catch (ex: Throwable) {
            Logger.warn(strings[10] + ex.message)
            null
        }
    }

    override suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?) {
        if (settings == null) {
            Logger.error(strings[4])
            return
        }

        if (item.isDetected) {
            Logger.error(strings[11])
            return
        }

        val settingsFile = getSettingsFile(item)

        // The comparison is on raw text, so a file holding the same values in different formatting
        // still counts as changed and is rewritten.
        val previousContent = if (settingsFile.exists()) settingsFile.readText() else strings[1]
        val newContent = SelfSettings.diskWriter.encodeToString(ChannelSettings.serializer(), settings)

        if (previousContent != newContent) {
            try {
                settingsFile.writeText(newContent)
                Logger.info(strings[9] + settingsFile.canonicalPath)
                Logger.info(strings[7] + previousContent + strings[8] + newContent + strings[2])

                // Reached only after writeText succeeds; if it throws, both the info logs and the
                // signal are skipped.
                emitChannelSettingsUpdated(item)
            } catch (ex: Throwable) {
                Logger.error(ex, strings[3])
            }
        }
    }

    companion object {
        // Strings are kept masked in two packed blocks and unmasked once when the class loads
        private val strings: Array<String> = unpackStrings()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            // Holds twelve entries; the indices used above are 1 through 11.
            val result = arrayOfNulls<String>(12)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = '\u0016'.code
            var key = 52
            var index = -1
            var secondBlock = false
            // The first block is read with key 52, then the loop resets for a second block with
            // key 99, and it stops once that block runs out.
            while (true) {
                index++
                result[count++] = unmask(key, prepare(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < packedLength) {
                    // each further chunk is preceded by its length
                    chunkLength = packed[index].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                packed = ""
                packedLength = packed.length
                chunkLength = '"'.code
                key = 99
                index = -1
            }
            return result as Array<String>
        }

        private fun prepare(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            // Only one-character strings get the extra XOR with 0x1b; longer strings pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions. For example, at i = 9 the position gives
                // 9 % 7 = 2, so the mask is 80, and with key 52 the character is XORed with 52 xor
                // 80 = 100.
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 89
                    2 -> 80
                    3 -> 23
                    4 -> 31
                    5 -> 80
                    else -> 27
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
