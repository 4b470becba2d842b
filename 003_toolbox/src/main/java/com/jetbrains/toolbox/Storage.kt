package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/** What the application keeps between its runs (kept by [StorageManagerImpl] in its storage file). */
@Serializable
data class Storage(
    val firstRunDate: String? = null,
    val lastStartedVersion: String = "",
    val acceptedLicenseAgreementHashes: Set<String> = emptySet(),
    // the time of the last check for updates; 0 makes the next refresh check again
    val lastUpdateTime: Long = 0L,
    val selectedMainPageTab: Tab = Tab.Tools,
    val displayAutomaticallyInstalledTools: Boolean = true,
    // epoch millis until which the preview feed is not used
    val skipUpdatePreviewFeedUntil: Long = 0L,
    // how far the user has come to know each new tool, by application type (see manager.ToolFreshnessManager)
    val toolFreshness: Map<String, com.jetbrains.toolbox.datamodel.FreshnessPeriod> = emptyMap(),
)
