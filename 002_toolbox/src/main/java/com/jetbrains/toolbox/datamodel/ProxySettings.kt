/*
 * Holds serializable proxy settings: a type, an enabled flag, a configuration URL, host, port and
 * nested auth settings.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When enabled is not given, it follows type: DISABLED gives false and any other type gives true.
 */
@Serializable
data class ProxySettings(
    var type: ProxyType = ProxyType.DISABLED,
    var enabled: Boolean = type != ProxyType.DISABLED,
    @SerialName(value = "config_url")
    var configurationUrl: String = "",
    var host: String = "",
    var port: Int = 0,
    var auth: ProxyAuthSettings = ProxyAuthSettings(),
)
