package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.download.getToken
import com.jetbrains.toolbox.manager.StorageManager
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * Downloads the tools feeds and the feeds they include, and parses them with [ApplicationFeedJSONLoader].
 *
 * A feed that did not change since its last download (the server answers "not modified") or that cannot
 * be had now is taken from the last download. While the storage's lastUpdateTime is 0 (after a sign-in,
 * or a refresh the user asked for) every feed is downloaded in full.
 */
class ApplicationFeedDownloader(
    private val accounts: AccountManager,
    @Suppress("unused") private val settings: SettingsManager,
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
    private val feedLoader: ApplicationFeedJSONLoader,
    private val storageManager: StorageManager,
) {
    private val lastFeeds = ConcurrentHashMap<String, ParsedFeed>()

    /** Downloads [locations] with all the feeds they include; [fullReload] ignores what was downloaded before. */
    suspend fun downloadFeeds(locations: List<FeedLocation>, fullReload: Boolean): Pair<ApplicationFeedDownloaderResult, FeedDownloadStatus> {
        if (fullReload) storageManager.storage.update { it.copy(lastUpdateTime = 0L) }
        val status = FeedDownloadStatus(successful = true)
        val feeds = progressManager.createProgress("", ActionProgress.ProgressType.HIDDEN).use { progress ->
            val update = UpdateFeedBlock(this, progress, downloadManager.createSession(), status)
            locations.flatMap { update(it).toList() }.distinctBy { it.url }
        }
        if (status.successful) storageManager.storage.update { it.copy(lastUpdateTime = Instant.now().toEpochMilli()) }
        Logger.info("Feeds updated: ${feeds.size}, $status")
        val result = ApplicationFeedDownloaderResult(
            feeds.flatMap { it.items.feedItems }.distinct(),
            feeds.flatMap { it.items.patches }.distinct(),
            FeedProperties(feeds.fold(emptyMap()) { properties, feed -> properties + feed.items.properties.properties }),
        )
        return result to status
    }

    /** The feed at [location], then the feeds it includes (each once). */
    fun updateFeed(location: FeedLocation, progress: ActionProgress, session: DownloadSession, status: FeedDownloadStatus): Flow<ParsedFeed> =
        flow { emitFeed(location, progress, session, status, mutableSetOf()) }

    private suspend fun FlowCollector<ParsedFeed>.emitFeed(
        location: FeedLocation,
        progress: ActionProgress,
        session: DownloadSession,
        status: FeedDownloadStatus,
        visited: MutableSet<String>,
    ) {
        if (!visited.add(location.url)) return
        val feed = loadFeed(location, progress, session, status) ?: return
        emit(feed)
        for (included in feed.items.includedFeeds) {
            emitFeed(included, progress, session, status, visited)
        }
    }

    private suspend fun loadFeed(location: FeedLocation, progress: ActionProgress, session: DownloadSession, status: FeedDownloadStatus): ParsedFeed? {
        val url = location.url
        val previous = lastFeeds[url]
        val authorization = location.authenticator?.let { authenticator ->
            authenticator.getToken(session, accounts)?.authorizationHeader ?: run {
                Logger.warn("No token for the feed $url")
                if (!location.shouldSkipUpdateWhenUnauthorized) status.successful = false
                return previous
            }
        }
        val lastModified = if (storageManager.storage.value.lastUpdateTime == 0L) null else previous?.last_modified
        val (result, data) = LoadFeedBlock(session, location, lastModified, progress, authorization)() ?: return previous
        return when (result) {
            is DownloadResult.Downloaded -> try {
                ParsedFeed(url, result.lastModified ?: "", feedLoader.parse(url, data)).also { lastFeeds[url] = it }
            } catch (e: Throwable) {
                Logger.warn(e, "Cannot read the feed $url: ${e.message}")
                status.successful = false
                previous
            }
            DownloadResult.NotModified -> previous
            DownloadResult.Cancelled -> previous
            is DownloadResult.Failed -> {
                if (location.shouldSkipUpdateWhenUnauthorized) {
                    // the account may not see this feed: ask for it again only a day later
                    Logger.info("The feed $url is refused: ${result.error}")
                    status.suppressError = true
                    storageManager.storage.update {
                        it.copy(skipUpdatePreviewFeedUntil = Instant.now().plus(Duration.ofDays(1)).toEpochMilli())
                    }
                } else {
                    Logger.warn("Cannot download the feed $url: ${result.error}")
                    status.successful = false
                }
                previous
            }
            is DownloadResult.NotConnected -> {
                Logger.warn("Cannot connect for the feed $url: ${result.error}")
                status.successful = false
                previous
            }
        }
    }
}
