package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Operating system a feed package is built for. */
@Serializable
enum class RemoteOs {
    Windows,
    Linux,
    MacOs,
}
