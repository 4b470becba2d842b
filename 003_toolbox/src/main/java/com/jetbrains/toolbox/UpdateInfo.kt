package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.WhatsNew

/** What is known of the next update of this application, as the window shows it. */
data class UpdateInfo(
    val isUpdateAvailable: Boolean = false,
    /** The build of the available update. */
    val availableVersion: String? = null,
    val availableVersionChangelog: WhatsNew? = null,
    val isSelfUpdateDisabledByExternalReasons: Boolean = false,
    /** Why the available update may not run on this machine. */
    val shortWarnings: List<String> = emptyList(),
    /** The feed item of the running build, when the feed has it. */
    val currentVersionInformation: RemoteFeedItem? = null,
    /** The qualities the user can choose the updates from. */
    val filter: SelfUpdateFilter = SelfUpdateFilter(emptyList()),
)
