/*
 * Marks a remote entry's root feed item as installed in the application manager's tool freshness
 * manager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.Freshness

internal class InstallApplicationSync(
  private val remote: ApplicationManagerModelRemoteEntry,
  private val applicationManager: ApplicationManagerImpl
) {
  fun execute() {
    // Converts the root item into the remote feed item form that upgradeFreshness accepts.
    val item = ApplicationManagerModelRemoteFeedItem.fromFeedItem(remote.rootItem)
    applicationManager.toolFreshnessManager.upgradeFreshness(item, Freshness.Installed)
  }
}
