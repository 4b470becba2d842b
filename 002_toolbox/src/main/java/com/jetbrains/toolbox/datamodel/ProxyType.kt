package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** How connections go through a proxy. */
@Serializable
enum class ProxyType {
    DISABLED,
    HTTP,
    SOCKS,
    SYSTEM,
    AUTOMATIC,
}
