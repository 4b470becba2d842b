/*
 * Keeps a launcher for each installed application in a shell-links folder and records where it put
 * each one. Install, change and refresh events call createShellScript, and uninstall calls
 * removeShellScript; both hold one mutex, so their file work never interleaves. Each launcher's
 * path is stored in a marker file in the item's channel directory. That file is read back, and the
 * launcher it names is deleted, before a new launcher is made, so a renamed launcher leaves no
 * stale copy. Items of one application type get a symlink, or on Windows a wrapper script,
 * pointing into their install; other IntelliJ-platform items get a generated script.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class OSShellLaunchers constructor(
    private val mySelfSettings: SettingsManagerImpl, private val myNameResolver: OSShellLaunchersScriptNameResolver
) : ApplicationHandler() {
    override val name: String
        get() = STRINGS[6]

    /**
     * Serializes create and remove so that reading, deleting and rewriting an item's marker file
     * never overlap across coroutines.
     */
    private var myLock = Mutex()

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        createShellScript(item)
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
        createShellScript(item)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        removeShellScript(item)
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        createShellScript(item)
    }

    /**
     * Handles only items with an IntelliJ platform or the table's special application type; every
     * other item is ignored.
     */
    suspend fun createShellScript(item: LocalFeedItem) {
        myLock.withLock {
            if (item.feedItem.intelliJPlatform != null || item.feedItem.applicationType == STRINGS[2]) {
                // Deletes the launcher from the previous run first. On non-Windows,
                // createSymbolicLink fails if the path already exists, and a changed name would
                // otherwise leave the old file behind.
                loadAndRemoveLinkFile(item)
                // Returning here happens after the old launcher is gone, so an item whose name no
                // longer resolves ends up with no launcher.
                val linkPath = resolveLinkFileName(item) ?: return
                val markerFile = resolveMarkerFile(item)
                markerFile.parentFile.mkdirs()
                // The marker is written before the launcher, so the path is recorded even if the
                // launcher write fails, and the next run deletes it.
                markerFile.writeText(linkPath)
                val linkFile = File(linkPath)
                linkFile.parentFile.mkdirs()

                if (item.feedItem.applicationType == STRINGS[2]) {
                    runInterruptible(Dispatchers.IO) {
                        // The bin directory's location inside the install differs per OS. Any
                        // other OS throws here, before the try below, so that exception is not
                        // caught by it.
                        val binDir = when {
                            OS.isLinux -> Path.of(
                                item.applicationDir.path, LINK_STRINGS[14], LINK_STRINGS[0], LINK_STRINGS[15], LINK_STRINGS[4]
                            )

                            OS.isMac -> Path.of(
                                item.applicationDir.path, LINK_STRINGS[8], LINK_STRINGS[13], LINK_STRINGS[9], LINK_STRINGS[11]
                            )

                            OS.isWindows -> Path.of(
                                item.applicationDir.path, LINK_STRINGS[13], LINK_STRINGS[9], LINK_STRINGS[12]
                            )

                            else -> throw IllegalStateException(LINK_STRINGS[10])
                        }

                        try {
                            if (OS.isWindows) {
                                // trimMargin strips each line's indentation up to the default '|'
                                // margin in the assembled template.
                                val wrapperScriptContent = (LINK_STRINGS[1] + binDir + LINK_STRINGS[7]).trimMargin()

                                linkFile.writeText(wrapperScriptContent, charset = OS.systemCharset)
                                Logger.info("${LINK_STRINGS[2]}$linkFile${LINK_STRINGS[3]}$binDir")
                            } else {
                                Files.createSymbolicLink(linkFile.toPath(), binDir)
                                Logger.info("${LINK_STRINGS[6]}$linkFile${LINK_STRINGS[16]}$binDir")
                            }
                        } catch (t: Throwable) {
                            // Failures are only logged, and the marker still names the link path.
                            Logger.error(t, LINK_STRINGS[5])
                        }
                    }
                } else {
                    // If script generation fails, the method returns with the marker pointing at a
                    // path that was never written.
                    val shellFileText = try {
                        OSShellLaunchersGenerator.generateShellScript(item)
                    } catch (t: Throwable) {
                        Logger.error(t, STRINGS[9])
                        return
                    }
                    linkFile.writeText(shellFileText, charset = OS.systemCharset)
                    // Makes the script readable and executable by everyone but writable only by
                    // its owner.
                    if (!OS.isWindows) {
                        linkFile.setReadable(true, false)
                        linkFile.setWritable(true, true)
                        linkFile.setExecutable(true, false)
                    }
                    Logger.debug("${STRINGS[1]}$linkFile")
                }
            }
        }
    }

    private suspend fun removeShellScript(item: LocalFeedItem) {
        myLock.withLock {
            // Item types that creation never handles have no launcher to remove.
            if (item.feedItem.intelliJPlatform == null && item.feedItem.applicationType != STRINGS[11]) {
                return
            }
            val oldShellFile = loadAndRemoveLinkFile(item)
            val newShellFile = resolveLinkFileName(item)

            // loadAndRemoveLinkFile has already deleted the recorded path. The currently resolved
            // path is also deleted when it differs, covering a launcher the marker no longer
            // names.
            if (newShellFile != null && oldShellFile != newShellFile) {
                File(newShellFile).delete()
                Logger.debug("${STRINGS[0]}$newShellFile")
            }
        }
    }

    /**
     * Gives null when no links folder is set, the resolver finds no name, or the name fails
     * isAllowedFilename. For example, folder /home/u/bin and name idea give /home/u/bin/idea on
     * Unix.
     */
    private fun resolveLinkFileName(item: LocalFeedItem): String? {

        var shellLinksFolder = mySelfSettings.shellLinksFolderOrDefault
        if (shellLinksFolder == null) {
            return null
        }

        val shellFileName = myNameResolver.resolveItemPath(item)
        if (shellFileName == null) {
            Logger.debug("${STRINGS[8]}$item${STRINGS[3]}")
            return null
        }

        if (!isAllowedFilename(shellFileName)) {
            Logger.debug("${STRINGS[15]}$shellFileName${STRINGS[14]}")
            return null
        }

        return shellLinksFolder + File.separator + shellFileName
    }


    /**
     * Returns the recorded launcher path after deleting that file, or "" when there is no usable
     * marker. The marker itself is deleted in every case.
     */
    private fun loadAndRemoveLinkFile(item: LocalFeedItem): String {
        var result = ""
        val linkStorage = resolveMarkerFile(item)

        // A marker of 1024 bytes or more is not read, and its launcher is left in place.
        if (linkStorage.exists() && linkStorage.length() < 1024) {
            val linkPath = linkStorage.readText()
            result = linkPath
            File(linkPath).delete()
            Logger.debug("${STRINGS[7]}$linkPath")
        }

        linkStorage.delete()

        return result
    }

    /**
     * Each channel has its own marker, which is named by a table entry.
     */
    fun resolveMarkerFile(item: LocalFeedItem): File {
        return File(item.channel.channelDirectory, STRINGS[5])
    }

    companion object {
        // Encoded string tables, decoded once when the class is loaded
        private val STRINGS: Array<String> = unpackStrings()
        private val LINK_STRINGS: Array<String> = unpackLinkStrings()

        /**
         * Splits the data into chunks, where each chunk starts with a character whose code is the
         * next chunk's length. Each chunk is decoded with the current key. The loop then switches
         * once to a second data block, key and first chunk length, filling up to 17 slots.
         */
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '$'.code
            var pos = -1
            var key = 65
            var lastPart = false
            while (true) {
                pos++
                result[count++] = decode(key, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunk = '\n'.code
                pos = -1
                key = 110
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * A one-character chunk gets its character XORed with an extra constant before decoding.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key XORed with a mask chosen by the character's index
         * modulo 7, then interns the result.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 123
                    1 -> 7
                    2 -> 90
                    3 -> 94
                    4 -> 21
                    5 -> 125
                    else -> 27
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Uses the same layout as unpackStrings, with its own keys, first chunk lengths and helper
         * functions.
         */
        private fun unpackLinkStrings(): Array<String> {
            val result = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '\u0003'.code
            var pos = -1
            var key = 69
            var lastPart = false
            while (true) {
                pos++
                result[count++] = decodeLink(key, prepareLink(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunk = '\u0003'.code
                pos = -1
                key = 81
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Like prepare, but uses its own constant for one-character chunks.
         */
        private fun prepareLink(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        /**
         * Like decode, but uses this table's seven masks.
         */
        private fun decodeLink(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 13
                    2 -> 8
                    3 -> 38
                    4 -> 92
                    5 -> 72
                    else -> 57
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
