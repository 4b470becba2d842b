/*
 * Contract for narrowing a downloaded feed result to permitted items.
 */
package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.ApplicationFeedDownloaderResult

interface FeedFilterManager {
    suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult
}
