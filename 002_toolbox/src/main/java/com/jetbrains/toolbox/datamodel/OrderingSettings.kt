package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** User order of the installed tools ([local]) and of the manually added ones ([manual]). */
@Serializable
data class OrderingSettings(
    val local: List<ApplicationIdAndChannel> = emptyList(),
    val manual: List<ApplicationIdAndChannel> = emptyList(),
)
