/*
 * Keeps one installation history per channel directory, loading it lazily and caching it in a
 * concurrent map. Detected channels skip the cache entirely. Removal deletes a file in the channel
 * directory and drops the cached entry, so the next lookup rebuilds it through fromFile. File
 * names and the log text come from a string table built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InstallationHistory
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

class LocalApplicationsHistoryHolderImpl : LocalApplicationsHistoryHolder {
    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(8)
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = 2
            var position = -1
            outer@ while (true) {
                var key = 66
                position++
                var chunk = data.substring(position, position + chunkLength)
                var secondPart = false
                while (true) {
                    val decoded = decode(key, prepare(chunk))
                    result[index++] = decoded
                    position += chunkLength
                    if (!secondPart) {
                        if (position < length) {
                            // Each later chunk is preceded by one character whose code gives its
                            // length; the position++ at the top of the loop skips that character.
                            chunkLength = data[position].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunkLength = '2'.code
                        position = -1
                    } else {
                        if (position < length) {
                            chunkLength = data[position].code
                        } else {
                            break@outer
                        }
                    }
                    key = 5
                    position++
                    chunk = data.substring(position, position + chunkLength)
                    secondPart = true
                }
            }
            result
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        /**
         * Same scheme as the file-level decoder but with its own masks: key xor a seven-position
         * mask, then the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 126
                    1 -> 50
                    2 -> 106
                    3 -> 34
                    4 -> 61
                    5 -> 126
                    else -> 105
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    private val myHistories = ConcurrentHashMap<File, LocalApplicationsHistory>()

    override fun getHistory(channel: com.jetbrains.toolbox.LocalChannel): com.jetbrains.toolbox.LocalApplicationsHistory {
        // Detected channels get a new empty history that is neither read from disk nor cached.
        if (channel.isDetected) {
            return LocalApplicationsHistory(channel.channelDirectory, InstallationHistory())
        }
        val channelDirectory = channel.channelDirectory
        // computeIfAbsent runs the loader at most once per directory, even when calls overlap, and
        // later calls return the cached instance.
        return myHistories.computeIfAbsent(channelDirectory) { file -> LocalApplicationsHistory.Companion.fromFile(File(channelDirectory, strings[7])) }
    }

    override fun deleteEntry(channel: com.jetbrains.toolbox.LocalChannel) {
        val managers = ApplicationHandler.getApplicationManagers()
        val channelDirectory = channel.channelDirectory
        // If the delete fails, the failure is logged, and the cached entry survives only when no
        // application managers are returned.
        if (!File(channelDirectory, strings[4]).delete()) {
            Logger.debug(strings[3] + channelDirectory)
            if (managers == null) {
                return
            }
        }
        myHistories.remove(channelDirectory)
    }
}
