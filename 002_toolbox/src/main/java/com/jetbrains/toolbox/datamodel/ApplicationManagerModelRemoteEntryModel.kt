/*
 * Bundles one remote feed entry with its name, available versions, installed build ids, an
 * optional stable item and a license.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelRemoteEntryModel(
    val feedItem: ApplicationManagerModelRemoteFeedItem,
    val isInstalled: Boolean = false,
    val isOnline: Boolean = false,
    val name: String,
    val versions: List<RemoteFeedItem>,
    val installedBuilds: List<String> = emptyList(),
    val stable: ToolOpenItem.FeedItem?,
    val license: LicenseInfo = LicenseInfo()
)
