package com.jetbrains.toolbox

/**
 * Loads the resources (images) that the window's HTML refers to, through a download session of
 * [downloader], with a hidden progress of [progressManager].
 */
class ResourceLoader(
    private val downloader: DownloadManager,
    private val progressManager: ProgressManager,
) : ExternalResourceLoader {
    private val session by lazy { downloader.createSession() }

    override suspend fun load(url: String): ByteArray =
        progressManager.createProgress(url, ActionProgress.ProgressType.HIDDEN).use { progress ->
            val (result, bytes) = session.getAsync(url, null, MAX_RESOURCE_SIZE, progress)
            if (result !is DownloadResult.Downloaded) errorResult("$url: $result")
            bytes
        }

    private companion object {
        const val MAX_RESOURCE_SIZE = 16L * 1024 * 1024
    }
}
