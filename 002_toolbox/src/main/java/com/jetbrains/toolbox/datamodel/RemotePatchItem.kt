/*
 * Describes a feed patch that turns one build of an application into another. Its url and size are
 * exposed as the downloadUrl and downloadSize properties required by DownloadableItem and
 * RemoteSignatureItem.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A patch of the feed: turns build [fromBuild] of an application into build [toBuild]. */
@Serializable
data class RemotePatchItem(
    @SerialName("id") val applicationType: String,
    @SerialName("from_build") val fromBuild: String,
    @SerialName("to_build") val toBuild: String,
    val os: RemoteOs,
    val url: String,
    val size: Long,
    override val checksums: List<RemoteChecksum> = listOf(),
    override val auth: Authenticator? = null,
) : DownloadableItem {
    override val downloadUrl: String get() = url
    override val downloadSize: Long get() = size

    /**
     * Only the four string fields are checked. For example, applicationType "X", fromBuild "1",
     * toBuild "2" and a non-empty url pass even when size is 0.
     */
    fun isValid(): Boolean = applicationType.isNotEmpty() && fromBuild.isNotEmpty() && toBuild.isNotEmpty() && url.isNotEmpty()
}
