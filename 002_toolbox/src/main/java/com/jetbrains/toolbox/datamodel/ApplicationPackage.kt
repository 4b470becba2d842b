/*
 * Models one downloadable application package for a target OS as a kotlinx-serializable record;
 * several JSON keys differ from the property names, and defaulted fields may be absent when
 * decoding.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class ApplicationPackage(
    val os: RemoteOs,
    val type: ApplicationPackageType,
    val url: String,
    val size: Long,

    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum> = listOf(),

    @SerialName("strip_directories")
    val stripDirectories: Int = 0,
    val command: String = "",
    val arguments: List<String> = listOf(),
    val requirements: JsonObject? = null,
    @SerialName("scan-for-app")
    val lookingAppUnderInstallDir: Boolean = true,
    @SerialName("desktop_file_additional_entries")
    val osLinksPostfixes: JsonObject? = null
) {
    /**
     * Only the package type is checked: anything other than Unknown counts as valid, whatever the
     * URL or size hold.
     */
    fun isValid(): Boolean {
        return type != ApplicationPackageType.Unknown
    }

    /**
     * Encodes through the shared SelfSettings.parser, so that parser's configuration governs the
     * output.
     */
    fun toJson(): JsonElement =
        SelfSettings.parser.encodeToJsonElement(serializer(), this)

}
