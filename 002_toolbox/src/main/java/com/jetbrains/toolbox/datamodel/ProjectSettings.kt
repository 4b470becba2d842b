/*
 * Holds per-project settings for kotlinx.serialization; fields missing from the input take the
 * defaults shown.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The open property is read and written under the key default_open_item, and defaults to null.
 */
@Serializable
data class ProjectSettings(
    var favorite: Boolean = false,
    var hidden: String = "",
    @SerialName("default_open_item") var open: ApplicationIdAndChannel?= null
)
