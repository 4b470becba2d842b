package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Jsonx
import java.io.File
import kotlinx.serialization.json.JsonObject

/**
 * A build of a tool on this machine: installed by the application into [installDir] of a [channel]
 * (its feed item is then kept beside it in the marker file, see [getFeedItemFile]), or detected.
 * [applicationDir] is the directory the build is run from (the application bundle on macOS).
 */
data class LocalFeedItem(
    override val feedItem: RemoteFeedItem,
    val installDir: String,
    override val applicationDir: File,
    val channel: LocalChannel,
    val uninstaller: String? = null,
    val title: String? = null,
    // run elevated when started (Windows)
    val runAsAdministrator: Boolean = false,
) : LiteLocalFeedItem {
    val applicationType: String get() = feedItem.applicationType
    val channelId: String get() = channel.channelId
    val build: String get() = feedItem.build
    val isDetected: Boolean get() = channel.isDetected
    // installed by the application, and no longer being installed
    val isInstalled: Boolean get() = !isDetected && !channel.installing

    fun isValid(): Boolean = installDir.isNotEmpty() && feedItem.isValid()

    // installed by the application, or detected with an uninstaller of its own
    fun canBeUninstalled(): Boolean = isInstalled || !uninstaller.isNullOrEmpty()

    fun getFeedItemFile(): File = getFeedItemFile(installDir)

    fun isEqualByInstallDir(other: LocalFeedItem): Boolean = File(installDir) == File(other.installDir)

    fun withRunAsAdministrator(runAsAdministrator: Boolean) = copy(runAsAdministrator = runAsAdministrator)

    override fun toString(): String = "$feedItem in $installDir ($channel)"

    companion object {
        // the file, in a build's directory, that holds the feed item the build was installed from
        private const val FEED_ITEM_FILE_NAME = ".feed-item.json"

        // Most recent versions go first
        val compareByVersion: Comparator<LocalFeedItem> =
            Comparator { i1, i2 -> RemoteFeedItem.compareByVersion.compare(i1.feedItem, i2.feedItem) }

        fun getFeedItemFile(dir: File): File = File(dir, FEED_ITEM_FILE_NAME)

        fun getFeedItemFile(dir: String): File = getFeedItemFile(File(dir))

        /** A build installed by the application into [installDir], run from [packageDir]. */
        fun localApplication(feedItem: RemoteFeedItem, installDir: String, packageDir: String, channel: LocalChannel) =
            LocalFeedItem(feedItem, installDir, File(packageDir), channel)

        /** A build found on the machine at [installLocation]. */
        fun detectedApplication(
            feedItem: RemoteFeedItem,
            installLocation: String,
            channel: LocalChannel,
            uninstallerPath: String?,
            title: String? = null,
        ) = LocalFeedItem(feedItem, installLocation, File(installLocation), channel, uninstallerPath, title)

        fun detectedApplication(feedItem: JsonObject, installLocation: String, channel: LocalChannel, uninstallerPath: String?) =
            detectedApplication(Jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), feedItem), installLocation, channel, uninstallerPath)
    }
}
