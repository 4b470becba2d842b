/*
 * Serializable value pairing an id with a version string.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * A missing version, in code or decoded input, falls back to the default.
 */
@Serializable
data class Group(val id: String, val version: String = "")
