/*
 * Serializable settings record holding an xmx value, its default xmx and a data location.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the input decode to defaults: null xmx, otherwise empty strings.
 */
@Serializable
data class IntelliJModel(
    var xmx: String? = null,
    @SerialName("default_xmx") val defaultXmx: String = "",
    @SerialName("data_location") var dataLocation: String = ""
)
