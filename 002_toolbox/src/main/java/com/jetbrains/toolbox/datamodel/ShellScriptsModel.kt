package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** The shell-script section of a tool's settings model. */
@Serializable
data class ShellScriptsModel(
    val enabled: Boolean = false,
    val enabledControlsVisible: Boolean = false,
    val folder: String? = null,
    val default: String? = null,
    val current: String? = null,
)
