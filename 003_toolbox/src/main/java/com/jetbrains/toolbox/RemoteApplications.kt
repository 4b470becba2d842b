package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManager
import com.jetbrains.toolbox.feed.FeedLocationProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Holds the remote feed: at first the feeds the program ships with, then those downloaded from the feed
 * locations, filtered by the enterprise's feed filter.
 */
class RemoteApplications(
    private val feedFilterManager: FeedFilterManager,
    private val feedLocationProvider: FeedLocationProvider,
    private val feedLoader: ApplicationFeedJSONLoader,
    private val feedDownloader: ApplicationFeedDownloader,
) : RemoteApplicationsAccess {
    @Volatile
    private var feed: ApplicationFeedDownloaderResult = loadBundledFeeds()
    private val updateMutex = Mutex()
    private val firstFeedUpdate = CompletableDeferred<Unit>()
    private val emitOnRemoteFeedUpdated = Signal<Unit>()

    override val onRemoteFeedUpdated: Slot<Unit>
        get() = emitOnRemoteFeedUpdated.slot

    override val remoteFeed: List<RemoteFeedItem>
        get() = feed.feedItems

    override val remotePatches: List<RemotePatchItem>
        get() = feed.patchItems

    override suspend fun updateRemoteFeed(force: Boolean) {
        try {
            updateMutex.withLock {
                val (downloaded, status) = feedDownloader.downloadFeeds(feedLocationProvider.feeds(), force)
                // nothing at all could be had (offline at the first start): keep what is there
                if (downloaded.feedItems.isEmpty() && !status.successful) return
                feed = feedFilterManager.filter(downloaded)
            }
            emitOnRemoteFeedUpdated(Unit)
        } finally {
            firstFeedUpdate.complete(Unit)
        }
    }

    /** Returns once the feeds were downloaded (or tried) for the first time. */
    suspend fun awaitFirstFeedUpdate() = firstFeedUpdate.await()

    private fun loadBundledFeeds(): ApplicationFeedDownloaderResult {
        val feeds = feedLocationProvider.feedsFromResources().mapNotNull { name ->
            try {
                javaClass.getResourceAsStream(name)?.use { feedLoader.parse(name, it.readBytes()) }
            } catch (e: Throwable) {
                Logger.warn(e, "Cannot read the bundled feed $name: ${e.message}")
                null
            }
        }
        return ApplicationFeedDownloaderResult(
            feeds.flatMap { it.feedItems }.distinct(),
            feeds.flatMap { it.patches }.distinct(),
            FeedProperties(feeds.fold(emptyMap()) { properties, feed -> properties + feed.properties.properties }),
        )
    }
}
