package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** What happened to a channel in an installation history entry. */
@Serializable
enum class HistoryAction {
    Install,
    Update,
    Rollback,
    Downgrade,
}
