package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Licence of a third-party library. */
@Serializable
data class License(val name: String = "", val url: String = "")
