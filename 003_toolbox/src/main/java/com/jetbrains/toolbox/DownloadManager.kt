/*
 * Contract for locating the download folder, sharing downloads by URL, clearing old files and
 * opening sessions.
 */
package com.jetbrains.toolbox

import java.io.File

interface DownloadManager {
    val downloadDirectory: File

    fun registerDownload(url: String, progress: ActionProgress): ActionProgress

    fun cleanupDownloadDirectory(scheduled: Boolean)

    fun createSession(): DownloadSession
}
