package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import java.io.File

/**
 * One channel of a tool: the directory that holds the builds of one installation of [applicationType],
 * known by [channelId] (`ch-0`, `ch-1`, ... for installed tools, an own id for detected ones).
 * [isDetected] channels were found on the machine and are not managed by the application;
 * [installing] marks a channel allocated for an installation that is still running.
 */
data class LocalChannel(
    val isDetected: Boolean,
    val channelDirectory: File,
    val applicationType: String,
    val channelId: String,
    val installing: Boolean,
) {
    fun isInstalling(): Boolean = installing

    fun toApplicationIdAndChannel() = ApplicationIdAndChannel(applicationType, channelId)

    override fun toString(): String = "$applicationType/$channelId ($channelDirectory)"
}
