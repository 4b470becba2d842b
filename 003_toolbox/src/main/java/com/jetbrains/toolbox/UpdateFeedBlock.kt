/*
 * Binds a downloader to a fixed progress, session and status so callers pass only the feed
 * location; invoking the block forwards to updateFeed and returns its flow of parsed feeds.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

class UpdateFeedBlock(
    private val downloader: ApplicationFeedDownloader,
    private val progress: ActionProgress,
    private val session: DownloadSession,
    private val status: FeedDownloadStatus,
) {

    suspend operator fun invoke(
        currentFeedLocation: FeedLocation,
    ): Flow<ParsedFeed> {
        return downloader.updateFeed(currentFeedLocation, progress, session, status)
    }
}
