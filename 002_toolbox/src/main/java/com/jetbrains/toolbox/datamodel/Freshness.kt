package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** How far the user has come to know a new tool; it only moves forward. */
@Serializable
enum class Freshness {
    Unseen,
    Revealed,
    Installed,
}
