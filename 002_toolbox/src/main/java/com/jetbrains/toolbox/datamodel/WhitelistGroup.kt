package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A statistics group that may be sent, for the given application builds, under the given rules. */
@Serializable
data class WhitelistGroup(
    val id: String,
    val builds: List<BuildRange> = emptyList(),
    val rules: Rules = Rules(),
)
