/*
 * Holds a serializable, mutable list of history entries, empty by default.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class InstallationHistory(val history: MutableList<InstallationHistoryEntry> = mutableListOf())
