package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/** Installs the items that a feedjet link proposes (see [FeedjetManagerImpl]). */
interface RemoteFeedItemInstallHandler {
    fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean

    suspend fun installFeedjetItem(feedItem: RemoteFeedItem)
}
