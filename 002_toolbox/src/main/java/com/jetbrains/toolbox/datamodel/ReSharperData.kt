/*
 * Holds argument lists for first install, later installs and uninstall, decoded from snake_case
 * keys.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing.
 */
@Serializable
data class ReSharperData(
    @SerialName("first_install_arguments")
    val firstInstallArgs: List<String>,
    @SerialName("subsequent_install_arguments")
    val subsequentInstallArgs: List<String>,
    @SerialName("uninstall_arguments")
    val uninstallArgs: List<String>
)
