/*
 * Carries the system, config, log and plugin directory paths, read from serialized data keyed by
 * dotted idea property names.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input that lacks one of these keys still decodes instead of
 * failing.
 */
@Serializable
data class DefaultConfigDirectories(
    @SerialName("idea.system.path")
    val system: String = "",

    @SerialName("idea.config.path")
    val config: String = "",

    @SerialName("idea.log.path")
    val logs: String = "",

    @SerialName("idea.plugins.path")
    val plugins: String = ""
)
