package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plugin repository that needs authorization: it is served to the IDE through a local proxy, and the
 * IDE's VM options are edited to point at it.
 */
@Serializable
data class IntelliJAuthenticatedPluginsRepoInfo(
    val auth: Authenticator? = null,
    @SerialName("base_url") val baseUrl: String,
    @SerialName("plugins_xml_relative_path") val pluginsXmlRelativePath: String = "",
    @SerialName("vmoptions_prefixes_to_remove") val vmOptionsPrefixesToRemove: List<String> = emptyList(),
    @SerialName("vmoptions_to_add") val vmOptionsToAdd: List<String> = emptyList(),
)
