/*
 * Serializable record of an opened tool with its install details and a nested snapshot of its feed
 * entry; the companion builds that snapshot from a RemoteFeedItem.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ToolOpenItem(
    val key: String,
    @SerialName(value = "is_private_open_item")
    val isPrivate: Boolean,
    val channel: String,
    val installDir: String,
    @SerialName(value = "feed_item")
    val feedItem: FeedItem,
) {
    /**
     * The applicationType is stored under the JSON key "id", and iconUrl falls back to its default
     * when that key is absent on decode.
     */
    @Serializable
    class FeedItem(
        @SerialName(value = "id") val applicationType: String,
        val name: String,
        val title: String,
        @SerialName(value = "icon_url")
        val iconUrl: String = "",
        val version: String,
        @SerialName(value = "major_version")
        val majorVersion: ApplicationMajorVersion,
        val build: String,
    )

    companion object {
        fun fromFeedItem(
            feedItem: RemoteFeedItem,
        ): FeedItem {
            // The title is filled from name, so both fields always hold the same text here.
            return feedItem.run {
                FeedItem(
                    applicationType = applicationType,
                    name = name,
                    title = name,
                    iconUrl = iconUrl,
                    version = version,
                    majorVersion = majorVersion,
                    build = build,
                )
            }
        }
    }
}
