/*
 * Removes one installed build of an application. start() reports progress and logs the install
 * directory, and returns early if that directory is missing. It then checks the directory for
 * running applications, turning any failure into an errorResult that names the product. Only after
 * that does it run the caller's callback, delete the item's marker file and remove the directory.
 * The companion builds two message tables once, when the class is initialised, and these supply
 * the log, progress and error text.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.getI18n
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Holds the item to remove, a suspend callback invoked mid-removal, and the progress sink updated
 * at the start.
 */
internal class ApplicationRemoveBuildAction(
    private val item: LocalFeedItem,
    private val callback: suspend () -> Unit,
    private val progress: ActionProgress
) {
    suspend fun start() {
        ApplicationHandler.getApplicationManagers()
        val message = getI18n().tr(messages[2])
        // The progress is determinate (indeterminate = false), but no later step in this class
        // updates it.
        progress.update(message, indeterminate = false)

        val buildDir = File(item.installDir)
        Logger.info(messages[1] + item + messages[3] + buildDir + messages[6] + item)
        // A missing directory is only logged as a warning and ends the action quietly, so the
        // callback and marker deletion never run.
        if (!buildDir.exists()) {
            Logger.warn(messages[7] + buildDir + messages[0])
            return
        }

        // when failed, halts execution with exception and does not continue with the rest of the method.
        val exes = try {
            ApplicationUninstallAction.checkRunningApplications(buildDir, false)
        } catch (e: Throwable) {
            errorResult(buildString {
                append(item.feedItem.presentableFullNameAndVersion)
                append(e.message)
            }, e)
        }

        // The callback runs after the running-application check passes but before any file is
        // deleted, so it never runs if that check fails.
        callback()
        removeMarkerFile()

        removeApplicationDir(item.feedItem, exes)
    }

    private fun removeMarkerFile() {
        // The marker is deleted only if present, and the Boolean result of delete() is ignored.
        val file = item.getFeedItemFile()
        if (file.exists()) {
            file.delete()
        }
    }

    companion object {
        /**
         * Both tables are filled once, when the companion is initialised, and are indexed by fixed
         * positions throughout the class.
         */
        private val messages: Array<String> = unpackMessages()
        private val labels: Array<String> = unpackLabels()

        private fun removeApplicationDir(item: RemoteFeedItem, appDir: File) {
            // A missing directory is reported through errorResult using the item's application
            // type.
            if (!appDir.exists()) {
                errorResult(buildString {
                    append(labels[1])
                    append(item.applicationType)
                    append(labels[0])
                })
            }

            removeDirectoryRecursive(appDir)
        }

        // Encoded string table in two parts; every entry after the first is prefixed with its length.
        private fun unpackMessages(): Array<String> {
            val result = arrayOfNulls<String>(11)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 14
            var pos = -1
            var key = 13
            var secondPart = false
            // Loops over the first data part, then sets secondPart and runs once more over the
            // second part with its own first-entry length and key; the flag stops it after exactly
            // two parts.
            while (true) {
                pos++
                result[index++] = decodeMessage(key, toMessageChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    // The character just past an entry holds the next entry's length; the pos++ at
                    // the top of the loop then steps over it.
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) break
                secondPart = true
                data = ""
                length = data.length
                chunk = 8
                pos = -1
                key = 67
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toMessageChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character entries get the extra 0x7e XOR before the common decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decodeMessage(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, so index 7 uses the same mask as index
                // 0.
                val mask = when (i % 7) {
                    0 -> 100
                    1 -> 118
                    2 -> 39
                    3 -> 26
                    4 -> 46
                    5 -> 104
                    else -> 126
                }
                // Each character is XORed with the key combined with the positional mask, so the
                // same routine both encodes and decodes.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one String instance.
            return String(chars).intern()
        }

        // Encoded string table; every entry after the first is prefixed with its length.
        private fun unpackLabels(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val data = ""
            val length = data.length
            var chunk = 15
            var pos = -1
            while (true) {
                // Unlike messages, labels come from a single data part and always use key 26.
                pos++
                result[index++] = decodeLabel(26, toLabelChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toLabelChars(s: String): CharArray {
            val chars = s.toCharArray()
            // One-character entries get an extra 0x11 XOR first, which mirrors toMessageChars but
            // uses a different constant.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        private fun decodeLabel(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 109
                    1 -> 53
                    2 -> 75
                    3 -> 19
                    4 -> 124
                    5 -> 72
                    else -> 17
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
