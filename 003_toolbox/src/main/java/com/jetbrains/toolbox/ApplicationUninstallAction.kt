/*
 * Uninstalls one locally installed application by removing its files. `start` sets a progress
 * label, checks that the channel directory exists, then asks `checkRunningApplications` to refuse
 * when a process runs from that directory. On Windows, that check also renames an undetected
 * install aside. Detected installs are then removed by an OS-specific route; everything else ends
 * with a recursive delete of the directory that the check returned. The companion's two lookup
 * tables are filled by its `init` blocks when the class is initialized, before any method reads
 * them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * Holds the item to remove and the progress sink. Each instance serves one uninstall run through
 * `start`.
 */
class ApplicationUninstallAction(
    private val item: LocalFeedItem,
    private val progress: ActionProgress
) {

    /**
     * Both branches overwrite `applicationName`, so the progress label depends only on whether
     * `applicationType` equals the stored entry.
     */
    suspend fun start() {
        var applicationName = item.feedItem.presentableFullName
        if (item.feedItem.applicationType == strings[22]) {
            applicationName = i18n.tr(strings[0])
        } else {
            applicationName = i18n.tr(strings[7])
        }
        progress.update(applicationName)
        // The channel directory is what the running-process check inspects and, for undetected
        // installs, what is finally deleted.
        val localAppDirectory = item.channel.channelDirectory
        if (!localAppDirectory.exists()) {
            errorResult(strings[1] + item.feedItem.applicationType + strings[15])
        }
        // `isDetected` is passed as `skipMoving`, so detected installs are never renamed aside on
        // Windows. Any Throwable from the check is reported with the item's name and version.
        val appToDelete = try {checkRunningApplications(localAppDirectory, item.isDetected)} catch (e: Throwable) {
            errorResult(item.feedItem.presentableFullNameAndVersion + e.message)
        }
        // Detected installs return from inside this block on each platform route, so only
        // undetected items reach the recursive delete below.
        if (item.isDetected) {
            if (OS.isWindows) {
                // A detected Windows install with no uninstaller is only logged here. It then
                // passes the macOS and Linux branches and ends at the final error call.
                if (item.uninstaller == null) {
                    val appDir = item.applicationDir
                    Logger.error(strings[20] + appDir)
                }
            }
            val uninstaller = item.uninstaller
            // When an uninstaller exists, a failure is logged but not rethrown, and the method
            // returns either way without deleting files itself.
            if (OS.isWindows && uninstaller != null) {
                val message = strings[8]
                try {
                    Processes.executeProcessAndWait(File(uninstaller), emptyList())
                } catch (e: Throwable) {
                    Logger.error(e, message + e.message)
                }

                return
            }
            val appInstallLocation = item.installDir
            if (OS.isMac) {
                try {
                    // `installDir` is passed as its own argument, so no quoting of the path is
                    // needed on this first attempt.
                    Processes.executeProcessAndWait(
                        File(strings[9]),
                        listOf(strings[6], appInstallLocation))
                } catch (e: Throwable) {
                    val reason = e.message
                    Logger.warn(e, strings[19] + appInstallLocation + strings[21] + reason)

                    // The retry below splices the path into one composed argument. Paths holding a
                    // backslash or either quote character are therefore refused before that retry
                    // is tried.
                    if (appInstallLocation.contains('\\') || appInstallLocation.contains('\'') || appInstallLocation.contains('"')) {
                        Logger.error(strings[2] + appInstallLocation + strings[24])
                        return
                    }

                    try {
                        Processes.executeProcessAndWait(
                            File(strings[11]),
                            listOf(
                                strings[23],
                                strings[17] + "${strings[13]}$appInstallLocation" + strings[5]
                            ))
                    } catch (ex: Throwable) {
                        Logger.error(ex, strings[14] + appInstallLocation + strings[12] + ex.message)
                    }
                }
                // On macOS the method returns whether or not either attempt succeeded; failures
                // are only logged.
                return
            }
            if (OS.isLinux) {
                // On Linux the detected install directory is deleted in place, not the channel
                // directory.
                removeDirectoryRecursive(File(appInstallLocation))
                return
            }
            // Reached for a detected install on an OS matched by none of the branches above, and
            // by the Windows case with no uninstaller.
            errorResult(item.feedItem.presentableFullNameAndVersion + strings[3])
        }
        try {
            removeDirectoryRecursive(appToDelete)
        } catch (e: Throwable) {
            // `list()` yields null when the parent cannot be listed, and `isNullOrEmpty` treats
            // that like an empty parent, so the parent is removed in both cases.
            if (appToDelete.parentFile.list().isNullOrEmpty()) {
                removeDirectoryRecursive(appToDelete.parentFile)
            }
        }
    }

    companion object {
        /**
         * Filled by the first `init` block with 25 entries; `start` reads it by fixed index.
         */
        private lateinit var strings: Array<String>
        /**
         * Filled by the second `init` block with 16 entries; only `checkRunningApplications` reads
         * it.
         */
        private lateinit var companionStrings: Array<String>

    /**
     * Returns the directory the caller should delete. That is `dir` itself, except on Windows when
     * `skipMoving` is false, where it is the renamed copy.
     */
    fun checkRunningApplications(dir: File, skipMoving: Boolean) : File {
            if (OS.isMac) {
                // Passing absolute, canonical and given forms, minus empty ones, lets a match
                // succeed however a process recorded the path.
                if (Processes.scanForProcessesFromPath(listOfNonEmpty(
                        dir.absolutePath,
                        dir.canonicalPath,
                        dir.path))) {
                    Logger.info(companionStrings[14])
                    errorResult(companionStrings[3])
                }
            }
            if (OS.isLinux) {
                if (Processes.scanProcPidCwd(listOfNonEmpty(
                        dir.path,
                        dir.canonicalPath,
                        dir.absolutePath))) {
                    Logger.info(companionStrings[13])
                    errorResult(companionStrings[7])
                }
            }
            if (OS.isWindows) {
                // This is a substring match on the canonical path, so it also hits processes
                // running from nested folders.
                if (Win32Integration.listPathsOfWindowsRunningProcesses().any { it.contains(dir.canonicalPath) }) {
                    Logger.info(companionStrings[13])
                    errorResult(companionStrings[9])
                }

                var appToDelete = dir
                if (!skipMoving) {
                    // The new name is the canonical path plus a fixed suffix and the current epoch
                    // milliseconds, so repeated attempts get distinct names. The rename happens
                    // only after the running check has passed.
                    val copy = File(dir.canonicalPath + companionStrings[10] + Instant.now().toEpochMilli())
                    try {
                        moveFile(dir, copy, false)
                    } catch (e: Throwable) {
                        Logger.info(companionStrings[8] + dir + companionStrings[12] + copy + companionStrings[15])
                        errorResult(companionStrings[9])
                    }

                    appToDelete = copy
                }
                return appToDelete
            }
            return dir
        }

        private fun toXorCharArray(v: String): CharArray {
            val charArray = v.toCharArray()
            // A one-character input gets an extra XOR on its only character before `decodeString`
            // applies the positional mask.
            if (charArray.size < 2) {
                charArray[0] = charArray[0].code.xor(78).toChar()
            }
            return charArray
        }

        /**
         * Each character is XORed with `base` combined with a mask chosen by index modulo 7. Index
         * 7 therefore reuses index 0's mask, and so on. The array is changed in place.
         */
        private fun decodeString(base: Int, a: CharArray): String {
            for (i in a.indices) {
                val field: Int = when (i % 7) {
                    0 -> 54
                    1 -> 57
                    2 -> 46
                    3 -> 72
                    4 -> 52
                    5 -> 12
                    else -> 78
                }
                val baseX = base.xor(field)
                a[i] = a[i].code.xor(baseX).toChar()
            }

            // Interning returns the JVM's pooled instance for equal text.
            return String(a).intern()
        }

        private fun toCompanionXorCharArray(v: String): CharArray {
            val charArray = v.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = charArray[0].code.xor(67).toChar()
            }
            return charArray
        }

        /**
         * Same scheme as `decodeString`, but with its own seven-entry mask table.
         */
        private fun decodeCompanionString(base: Int, a: CharArray): String {
            for (i in a.indices) {
                val field: Int = when (i % 7) {
                    0 -> 29
                    1 -> 35
                    2 -> 23
                    3 -> 74
                    4 -> 84
                    5 -> 45
                    else -> 67
                }
                val baseX = base.xor(field)
                a[i] = a[i].code.xor(baseX).toChar()
            }

            return String(a).intern()
        }

        /**
         * Empty arguments are dropped while order is kept: ("a", "", "b") gives [a, b].
         */
        private fun listOfNonEmpty(vararg path: String): List<String> {
            val collection = ArrayList<String>()
            for (element in path) {
                if (element.isNotEmpty()) {
                    collection.add(element)
                }
            }
            return collection
        }

        // Decodes length-prefixed chunks: the first source with key 75, then the second with key 51
        init {
            val strings = Array(25) { "" }
            var index = 0
            // Writes at `index` and then advances it, so the number of chunks read must not exceed
            // the 25 slots.
            fun appendString(encoded: String) {
                strings.set(index++, encoded)
            }
            var source = ""
            var n = source.length
            var c = 9
            var j = -1
            var key = 75
            var secondPart = false
            // `j++` steps past the length character, the next `c` characters form one entry, and
            // `j += c` lands on the following length character. The code of that character gives
            // the next chunk's size.
            while (true) {
                j++
                appendString(decodeString(key, toXorCharArray(source.substring(j, j + c))))
                j += c
                if (j < n) {
                    c = source.get(j).code
                    continue
                }
                if (secondPart) {
                    break
                }
                // The second source restarts at position 0 with its own first-chunk length and
                // key. `secondPart` makes its end stop the loop.
                source = ""
                n = source.length
                c = 2
                j = -1
                key = 51
                secondPart = true
            }

            this.strings = strings
        }

        // Decodes length-prefixed chunks: the first source with key 46, then the second with key 83
        init {
            val strings = Array(16) { "" }
            var index = 0
            // Same slot-filling rule as the first block, here bounded by 16 slots.
            fun appendString(encoded: String) {
                strings.set(index++, encoded)
            }
            var source = ""
            var n = source.length
            var c = 8
            var j = -1
            var key = 46
            var secondPart = false
            while (true) {
                j++
                appendString(decodeCompanionString(key, toCompanionXorCharArray(source.substring(j, j + c))))
                j += c
                if (j < n) {
                    c = source.get(j).code
                    continue
                }
                if (secondPart) {
                    break
                }
                source = ""
                n = source.length
                // As in the first block, the second source begins with a fixed first-chunk length,
                // with later lengths read from the source itself.
                c = 78
                j = -1
                key = 83
                secondPart = true
            }

            this.companionStrings = strings
        }
    }
}
