package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stored update filter: the lowest quality accepted, an optional major version to stay on, skipped builds. */
@Serializable
data class UpdateFilter(
    val quality: ApplicationQuality = ApplicationQuality.default,
    @SerialName("major_version") val version: ApplicationMajorVersion? = null,
    @SerialName("skipped_builds") val skippedBuilds: List<String> = emptyList(),
)
