/*
 * Groups a list of feed items, a list of patch items and feed properties into one data-class value
 * with generated equality and copy.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

data class ApplicationFeedDownloaderResult(
    val feedItems: List<RemoteFeedItem>,
    val patchItems: List<RemotePatchItem>,
    val properties: FeedProperties,
)
