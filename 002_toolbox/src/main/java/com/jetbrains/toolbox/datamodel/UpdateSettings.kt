package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Self-update settings: whether updates install by themselves, and which qualities are accepted. */
@Serializable
data class UpdateSettings(
    @SerialName("install_automatically") val installAutomatically: Boolean = true,
    val filter: UpdateFilter = UpdateFilter(),
)
