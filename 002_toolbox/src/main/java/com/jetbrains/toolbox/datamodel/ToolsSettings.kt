package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Settings that apply to all tools. */
@Serializable
data class ToolsSettings(
    @SerialName("update_all_automatically") val updateAllAutomatically: Boolean = false,
    @SerialName("restart_dock_when_updated") val restartDockWhenUpdated: Boolean = false,
)
