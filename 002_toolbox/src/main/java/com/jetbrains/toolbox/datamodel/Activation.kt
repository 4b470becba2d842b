package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Which link hosts activate a tool, and which application types it takes precedence over. */
@Serializable
data class Activation(
    val hosts: List<String>? = null,
    val dominates: List<String>? = null,
)
