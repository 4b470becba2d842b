/*
 * Filters lists of local items, remote patches and remote feed entries, keeping those whose
 * applicationType passes the abstract string check a subclass supplies; private overloads pull
 * that type from each item kind.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem

abstract class ApplicationFilter {
    abstract fun accept(applicationType: String): Boolean

    private fun accept(item: LocalFeedItem): Boolean = accept(item.applicationType)

    private fun accept(item: RemotePatchItem): Boolean = accept(item.applicationType)

    private fun accept(item: RemoteFeedItem): Boolean = accept(item.applicationType)

    fun filterPatches(list: List<RemotePatchItem>) = list.filter { accept(it) }

    fun filterFeeds(list: List<RemoteFeedItem>) = list.filter { accept(it) }

    fun filterLocalItems(list: List<LocalFeedItem>) = list.filter { accept(it) }
}
