package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File

/** The least that is known of a build on disk: where it stands and what it is. */
interface LiteLocalFeedItem {
    val applicationDir: File
    val feedItem: RemoteFeedItem
}
