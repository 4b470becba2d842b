package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** UI theme; [Auto] follows the system. */
@Serializable
enum class Theme {
    Light,
    Dark,
    Auto,
}
