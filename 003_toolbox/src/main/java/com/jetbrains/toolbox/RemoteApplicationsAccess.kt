package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

/** The tools and patches the feeds offer now. */
interface RemoteApplicationsAccess {
    val remoteFeed: List<RemoteFeedItem>
    val remotePatches: List<RemotePatchItem>

    /** Fired after each update of the feeds. */
    val onRemoteFeedUpdated: Slot<Unit>

    /** Downloads the feeds again; [force] downloads them in full. */
    suspend fun updateRemoteFeed(force: Boolean)
}
