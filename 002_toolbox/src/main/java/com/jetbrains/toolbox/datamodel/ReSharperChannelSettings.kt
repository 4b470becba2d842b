/*
 * Holds two optional text settings that kotlinx.serialization converts, with activeBuild stored
 * under the key "active_build".
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so either key may be absent when decoding.
 */
@Serializable
data class ReSharperChannelSettings(
    var hive: String? = null,

    @SerialName("active_build")
    var activeBuild: String? = null
)
