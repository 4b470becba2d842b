/*
 * Serializable model pairing whitelist groups with optional rules and a version.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Defaults let decoded input omit the rules and version fields.
 */
@Serializable
data class Whitelist(val groups: List<WhitelistGroup>, val rules: Rules? = null, val version: String = "")
