/*
 * Describes one quality level: a selected flag, two quality values and nullable channel settings.
 */
package com.jetbrains.toolbox.datamodel

data class ToolUpdateQualityLevel(
    val selected: Boolean,
    val item: ApplicationManagerModelApplicationQuality,
    val appQuality: ApplicationQuality,
    val settings: ChannelSettings?
)
