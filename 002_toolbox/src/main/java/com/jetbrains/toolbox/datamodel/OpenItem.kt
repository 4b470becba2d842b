/*
 * Holds one serializable entry in a list of items that can be opened, built either from a local
 * feed item or a remote one, and orders entries for display. The two fromFeedItem factories fill
 * the fields differently: local entries are marked installed and keep their channel id and
 * detected flag, while remote entries are never installed or detected and get an empty channel id.
 * The SerialName annotations map fields to snake_case JSON keys.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.LocalFeedItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OpenItem(
    val key: String,
    @SerialName("id")
    val applicationType: String,
    @SerialName("channel_id")
    val channelId: String = "",
    @SerialName("is_installed")
    val installed: Boolean,
    @SerialName("is_detected")
    val detected: Boolean = false,
    val title: String,
    @SerialName("icon_url")
    val iconUrl: String,
    val build: String
) : Comparable<OpenItem> {
    /**
     * Puts installed items before uninstalled ones and sorts uninstalled items by title alone.
     * Among installed items, undetected ones come before detected ones, then title decides. For
     * example, installed undetected "B" comes before installed detected "A".
     */
    override fun compareTo(other: OpenItem): Int {

        if (installed != other.installed) {
            return if (installed) {
                -1
            } else 1
        }
        if (!installed) {
            return title.compareTo(other.title)
        }
        if (detected != other.detected) {
            return if (detected) {
                1
            } else -1
        }
        return title.compareTo(other.title)
    }

    companion object {
        private var strings = arrayOf("", "p\b^UP", ":", "a", "q2 UPX\u0003\\d_S_", "1")
        /**
         * A non-empty custom name replaces the feed's full name and version as the title. The key
         * joins the feed's application type and the channel id with a fixed separator from the
         * strings table.
         */
        fun fromFeedItem(baseItem: LocalFeedItem, customName: String): OpenItem {
            val key =
                baseItem.feedItem.applicationType + strings[4] + baseItem.channel.channelId
            return OpenItem(
                key = key,
                applicationType = baseItem.applicationType,
                channelId = baseItem.channelId,
                installed = true,
                detected = baseItem.isDetected,
                title = if (customName.isNotEmpty()) customName else baseItem.feedItem.presentableFullNameAndVersion,
                iconUrl = baseItem.feedItem.iconUrl,
                build = baseItem.build
            )
        }

        fun fromFeedItem(baseItem: RemoteFeedItem, customName: String = ""): OpenItem {
            // The key embeds baseItem.hashCode(), so remote keys are only as distinct as that
            // hash.
            val key = baseItem.applicationType + strings[2] + baseItem.hashCode()
            val title : String
            if (customName.isNotEmpty()) {
                title = customName
            } else {
                title = baseItem.presentableFullNameAndVersion
            }
            return OpenItem(
                key = key,
                applicationType = baseItem.applicationType,
                channelId = "",
                installed = false,
                detected = false,
                title = title,
                iconUrl = baseItem.iconUrl,
                build = baseItem.build
            )
        }
    }
}
