/*
 * Function object that picks the remote feed items list out of a remote model entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

object RemoteItemsSelector :  (ApplicationManagerModelRemoteEntry) -> List<RemoteFeedItem> {
  override fun invoke(model: ApplicationManagerModelRemoteEntry): List<RemoteFeedItem> {
    return model.remoteItems
  }
}
