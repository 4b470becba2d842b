/*
 * Keeps track of where installed applications live on disk and moves them when the install
 * location setting changes. The root comes from the settings, and installs sit under a fixed
 * subdirectory of it, then the application type, then the channel id, then the build. Reading and
 * refreshing installed items is passed to LocalApplicationsFeedLoader with the current root.
 * onSettingsChange checks free space, moves the old tree (falling back to copy and delete), and
 * only then switches the root and refreshes the local feed. If the move fails, it writes the old
 * root back into the settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import java.io.File

class LocalApplicationsFeed(
    settingsManager: SettingsManager,
    private val notifications: Notifications,
) {
    /**
     * Root from the settings at construction time. It is reassigned only after a successful move,
     * so abortMoveLocalItems can write it back as the previous location.
     */
    private var applicationsDirectory: File

    /**
     * Computed on every access, so it follows reassignments of applicationsDirectory.
     */
    private val applicationsDir: File
        get() = File(applicationsDirectory, strings[42])

    init {
        applicationsDirectory =
            File(getApplicationInstallDirectory(settingsManager.settings.value))
                .also {
                    Logger.info(strings[31] + it + strings[14])
                    val applicationsDir = File(it, strings[42])
                    // Creating the subdirectory up front means later lookups and moves start from
                    // an existing tree.
                    if (applicationsDir.exists() == false) {
                        applicationsDir.mkdirs()
                    }
                }
    }

    /**
     * Same base path as applicationsDir, extended by type and channel, e.g.
     * root/sub/typeA/channelB.
     */
    fun getChannelDir(applicationType: String, channelId: String): File =
        File(applicationsDirectory, strings[42]) / applicationType / channelId

    fun getInstallDir(channelId: String, item: RemoteFeedItem): File =
        File(getChannelDir(item.applicationType, channelId), item.build)

    fun fetchLocalItems(locals: LocalApplications): List<LocalFeedItem> =
        LocalApplicationsFeedLoader(applicationsDirectory).start(locals)

    /**
     * Detected channels are reported through errorResult before the loader is asked. The loader's
     * nullable result is force-unwrapped, so a null result raises an exception here.
     */
    fun refreshItem(channel: LocalChannel, installDir: File, item: RemoteFeedItem): LocalFeedItem {
        if (channel.isDetected) {
            errorResult(strings[2])
        }
        return LocalApplicationsFeedLoader(applicationsDirectory)
            .refreshItem(channel, installDir.canonicalPath, item)!!
    }

    /**
     * Called when the application installation folder changes. If needed, move the old installation folder to the new location.
     *
     * @param settingsManager settings model.
     */
    suspend fun onSettingsChange(settingsManager: SettingsManagerImpl, locals: LocalApplications) {
        val newLocalApplicationsDirectory =
            File(getApplicationInstallDirectory(settingsManager.settings.value))

        // File equality compares paths, so the same location written differently still counts as a
        // change.
        if (applicationsDirectory == newLocalApplicationsDirectory) {
            return
        }

        settingsManager.modalActionProgress(
            i18n.tr(strings[39], newLocalApplicationsDirectory),
        )

        val oldApplicationsDir = applicationsDir
        val freeSpaceCheckDirectory =
            newLocalApplicationsDirectory / strings[38]

        // A usable space of zero falls back to free space. If both are zero, the size check below
        // is skipped.
        val usableSpace = freeSpaceCheckDirectory.getUsableSpace().takeIf { it > 0L }
            ?: freeSpaceCheckDirectory.getFreeSpace()

        // The old tree's size is only measured when some space figure is known. Otherwise it stays
        // 0.
        val oldDirectorySize = usableSpace
            .takeIf { it > 0L }
            ?.let {
                getDirectoryInfo(oldApplicationsDir)
                    .size
            } ?: 0L

        // Move when space is unknown or enough. For example, 10 GB usable and a 4 GB tree
        // proceeds, while 3 GB usable and a 4 GB tree takes the error branch.
        if (usableSpace <= 0L || oldDirectorySize <= usableSpace) {
            // With nothing to move, only the target directory is created.
            if (oldApplicationsDir.exists() == false) {
                Logger.info(strings[24])
                freeSpaceCheckDirectory.mkdirs()
            } else {
                try {
                    moveLocalItems(oldApplicationsDir, freeSpaceCheckDirectory)
                } catch (ex: Throwable) {
                    val exMessage = ex.message ?: strings[5]
                    Logger.error(strings[43] + exMessage)
                    notifications.showErrorMessage(i18n.tr(strings[28]))
                    abortMoveLocalItems(settingsManager)
                    return
                }
            }
            // Switching the root only after the move means any earlier exit leaves the old root in
            // place for abortMoveLocalItems.
            applicationsDirectory = newLocalApplicationsDirectory
            locals.updateLocalFeed()
            settingsManager.modalActionFinished.invoke()
            notifications.showInfoMessage(i18n.tr(strings[7]))
        } else {
            Logger.error(strings[37] + oldDirectorySize.humanFileSize() + strings[18] + usableSpace.humanFileSize())
            notifications.showErrorMessage(
                i18n.tr(
                    strings[36],
                    oldDirectorySize.humanFileSize(),
                    usableSpace.humanFileSize(),
                ),
            )

            abortMoveLocalItems(settingsManager)
        }
    }

    /**
     * Refuses an existing destination, then tries a direct move. If the move throws, it copies the
     * tree and deletes the source. A failed copy removes the partial destination and goes through
     * errorResult. A failed delete of the source is only logged, and the method still returns
     * true.
     */
    private fun moveLocalItems(oldAppDirectory: File, newAppDirectory: File): Boolean {

        Logger.info(strings[6] + oldAppDirectory + strings[32] + newAppDirectory)

        if (newAppDirectory.exists()) {
            Logger.error(strings[15])
            errorResult(strings[16])
        }

        try {
            oldAppDirectory.moveFile(destination = newAppDirectory)
            Logger.info(strings[44] + newAppDirectory)
            return true
        } catch (e: Throwable) {
            Logger.error(e, strings[34] + oldAppDirectory + strings[20] + newAppDirectory)
            Logger.info(strings[0])
        }

        // Copy-and-delete fallback

        try {
            oldAppDirectory.copyRecursively(target = newAppDirectory)
        } catch (e: Throwable) {
            Logger.error(e, strings[8] + oldAppDirectory + strings[21] + newAppDirectory)

            try {
                // Cleanup failures are logged so they do not hide the copy error reported next.
                removeDirectoryRecursive(newAppDirectory)
            } catch (e2: Throwable) {
                Logger.error(e2, strings[45])
            }
            errorResult(strings[4] + oldAppDirectory + strings[21] + newAppDirectory)
        }

        Logger.info(strings[25] + newAppDirectory + strings[30] + oldAppDirectory)
        try {
            // At this point the copy is complete, so a failed delete leaves a stale old tree but
            // no data loss.
            removeDirectoryRecursive(oldAppDirectory)
        } catch (e2: Throwable) {
            Logger.error(e2, strings[19])
        }

        return true
    }

    // Restores the previous install directory in the settings and closes the modal action.
    private suspend fun abortMoveLocalItems(settingsManager: SettingsManagerImpl) {
        settingsManager.settings.update {
            // The setting is written back from applicationsDirectory, which still holds the
            // pre-change root here.
            setApplicationInstallDirectory(it, applicationsDirectory.absolutePath)
        }
        settingsManager.modalActionFinished.invoke()
    }

    private companion object Companion {
        private val strings: Array<String>

        // Builds the string table from its encoded form.
        init {
            val decoded = arrayOfNulls<String>(46)
            var count = 0
            var encoded = ""
            var encodedLength = "".length
            var chunkLength = 26
            var offset = -1
            // Walks two encoded blocks. The first uses key 34 and an initial chunk length of 26,
            // the second key 15 and length 19. After each chunk, the next character gives the
            // length of the following chunk, and a block ends when the offset reaches its length.
            // Decoded strings fill the 46-slot table in order.
            outer@ while (true) {
                var key = 34
                offset++
                var chunk = encoded.substring(offset, offset + chunkLength)
                var secondBlock = false
                while (true) {
                    decoded[count++] = decodeChars(key, prepareChars(chunk))
                    offset += chunkLength
                    if (secondBlock) {
                        if (offset >= encodedLength) {
                            break@outer
                        }
                        chunkLength = encoded[offset].code
                    } else {
                        if (offset < encodedLength) {
                            chunkLength = encoded[offset].code
                            continue@outer
                        }
                        encoded = ""
                        encodedLength = "".length
                        chunkLength = 19
                        offset = -1
                    }
                    key = 15
                    offset++
                    chunk = encoded.substring(offset, offset + chunkLength)
                    secondBlock = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * Only one-character values get their single character XORed with 0x12 before the main
         * decoding.
         */
        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask chosen by its position modulo
         * 7. The result is interned, so equal strings share one instance.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 76
                    1 -> 9
                    2 -> 7
                    3 -> 42
                    4 -> 82
                    5 -> 22
                    else -> 18
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
