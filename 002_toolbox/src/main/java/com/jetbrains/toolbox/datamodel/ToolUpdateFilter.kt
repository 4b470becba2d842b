/*
 * Holds an update quality setting together with a major-version setting as one immutable value.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName

data class ToolUpdateFilter(
    val quality: ToolUpdateQuality,
    @SerialName("major_version") val majorVersion: ToolUpdateVersion
)
