/*
 * Serializable value pairing a selected flag with channel settings.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Settings may be null independently of the flag.
 */
@Serializable
data class ToolUpdateVersion(val selected: Boolean, val settings: ChannelSettings?)
