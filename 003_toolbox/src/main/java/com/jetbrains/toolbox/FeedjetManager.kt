package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/** Offers the tool of a feedjet link for install, and installs it once the user agrees. */
interface FeedjetManager {
    val proposeInstallItem: Slot<RemoteFeedItem>

    suspend fun installFeedjet(tool: RemoteFeedItem)
}
