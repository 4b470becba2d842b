package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** An application type that a feed item replaces. */
@Serializable
data class SupersededApplication(val id: String)
