package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatisticsSettings(
    @SerialName(value = "allow")
    var enabled: Boolean = false,
)
