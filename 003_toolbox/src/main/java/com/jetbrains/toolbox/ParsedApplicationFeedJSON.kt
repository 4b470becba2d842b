/*
 * Holds a parsed application feed: generation time, included feed locations, items, patches and
 * feed properties.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

data class ParsedApplicationFeedJSON(
    val feedGenerationTime: String,
    val includedFeeds: List<FeedLocation>,
    val feedItems: List<RemoteFeedItem>,
    val patches: List<RemotePatchItem>,
    val properties: FeedProperties
)
