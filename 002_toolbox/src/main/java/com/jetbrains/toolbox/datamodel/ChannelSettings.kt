/*
 * Holds the settings for one channel as a kotlinx-serializable data class. SerialName maps the
 * stored keys onto the properties, and the defaults make absent keys decode to false, null or
 * empty collections.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two step-settings maps are val but mutable, so callers change them in place rather than
 * replacing them. The deprecated activeApplication uses the hyphenated key "active-application",
 * unlike the snake_case keys.
 */
@Serializable
data class ChannelSettings(
    var filter: UpdateFilter = UpdateFilter(),
    @SerialName("install_automatically") var installAutomatically: Boolean = false,
    @SerialName("custom_name") var customName: String? = null,
    @SerialName("shell_script_name") var shellScript: String? = null,
    @SerialName("run_as_administrator") var runAsAdmin: Boolean = false,
    var ordering: MutableList<ChannelItemOrdering> = mutableListOf(),
    @SerialName("after_install") val afterInstallStepSettings: MutableMap<String, AdditionalStepSettings> = mutableMapOf(),
    @SerialName("before_uninstall") val beforeUninstallStepSettings: MutableMap<String, AdditionalStepSettings> = mutableMapOf(),
    var resharper: ReSharperChannelSettings? = null,
    @SerialName("installed_via_link")
    var installedViaLink: Boolean = false,
    @SerialName("active-application")
    @Deprecated("Use history tracker")
    var activeApplication: ActiveApplicationSettings? = null
) {
    /**
     * Renders the settings by encoding them with SelfSettings.stringer instead of the data-class
     * default, so printed output matches that encoder's format.
     */
    override fun toString(): String = SelfSettings.stringer.encodeToString(serializer(), this)
}
