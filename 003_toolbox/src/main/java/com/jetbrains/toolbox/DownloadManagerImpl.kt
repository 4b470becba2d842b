/*
 * Manages a download folder and tracks in-flight downloads per URL. On macOS the folder sits under
 * the home directory. Elsewhere it sits under the configured application install directory, and a
 * settings watcher clears the old folder when that directory changes. registerDownload keeps one
 * ActionProgress per URL in a concurrent map until it finishes. Cleanup removes top-level entries
 * by modification age.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch

class DownloadManagerImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
) : DownloadManager {

    // three days
    private val _cachePeriodMs = 259_200_000L

    private val downloads = ConcurrentHashMap<String, ActionProgress>()

    init {
        // cleanup the download directory if applications placing installers is changed
        if (!OS.isMac()) {
            settingsManager.apply {
                launch {
                    // scan starts from the current directory and passes each new directory on as
                    // the next accumulator, so every change is compared with the one just before
                    // it.
                    settings.scan(getApplicationInstallDirectory(settings.value)) { prevApplicationInstallDirectory, settings ->
                        val currentApplicationInstallDirectory = getApplicationInstallDirectory(settings)
                        if (prevApplicationInstallDirectory != currentApplicationInstallDirectory) {
                            // A grace of -1 deletes every entry whose modification time is not
                            // later than now.
                            cleanupDirectory(File(prevApplicationInstallDirectory).div(DOWNLOAD_DIR), -1)
                        }
                        currentApplicationInstallDirectory
                    }.collect()
                }
            }
        }
    }

    override fun createSession(): DownloadSession {
        return DownloadSessionImpl(settingsManager, certificateManager, this)
    }

    override val downloadDirectory: File
        get() {
            // Recomputed on each access, so a changed install directory takes effect on the next
            // read; the folder is created when missing.
            val downloadDir = if (OS.isMac()) {
                File(StandardPaths.home.canonicalPath + strings[3])
            } else {
                File(getApplicationInstallDirectory(settingsManager.settings.value))
            }.div(DOWNLOAD_DIR)

            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
            return downloadDir
        }

    private fun cleanupDirectory(dir: File, gracePeriodMs: Long) {
        val currentTime = System.currentTimeMillis()
        // listFiles returns null for a missing or unreadable directory, which makes this a no-op;
        // only top-level entries are checked, each deleted with its contents.
        dir.listFiles()?.forEach { file ->
            if (file.lastModified() + gracePeriodMs < currentTime) {
                file.deleteRecursively()
            }
        }
    }

    override fun cleanupDownloadDirectory(scheduled: Boolean) {
        // Scheduled runs keep entries modified within the last three days; unscheduled runs clear
        // all entries not modified later than now.
        cleanupDirectory(downloadDirectory, if (scheduled) _cachePeriodMs else -1)
    }

    override fun registerDownload(url: String, progress: ActionProgress): ActionProgress {
        // returns existing or the registered
        val registered = downloads.putIfAbsent(url, progress) ?: progress
        // Only the caller whose progress got stored starts a watcher; later callers for the same
        // URL share the stored one.
        if (registered === progress) GlobalScope.launch {
            progress.awaitFinish()

            // Two-argument remove drops the entry only while it still maps to this progress.
            downloads.remove(url, progress)
        }
        return registered
    }

    private companion object {
        // Encoded string table, decoded once; entry 3 is the download base below the home directory on macOS
        private val strings: List<String> = ArrayList<String>(6).also {
            unpack("", 3, 10, it)
            unpack("", 8, 115, it)
        }

        // Each entry after the first is prefixed by a char holding its length
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into += decode(key, mask(packed.substring(start, start + length)))
                start += length
                if (start >= packed.length) {
                    break
                }
                length = packed[start].code
                start++
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char entry gets this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 105
                    1 -> 51
                    2 -> 98
                    3 -> 41
                    4 -> 69
                    5 -> 14
                    else -> 7
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
