package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

/**
 * Decisions made by the update manager.
 */
data class UpdateManagerDecision(
    val isAutoUpdateEnabled: Boolean,
    val nextUpdate: RemoteFeedItem?,
    val model: UpdateInfo,
)
