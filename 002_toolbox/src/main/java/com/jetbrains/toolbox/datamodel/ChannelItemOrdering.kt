package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** One entry of a channel's user-defined order of installed builds, by install path. */
@Serializable
data class ChannelItemOrdering(val path: String)
