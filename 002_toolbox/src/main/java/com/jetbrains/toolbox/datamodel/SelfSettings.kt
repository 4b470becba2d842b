/*
 * Holds the persisted settings, derives read-only views such as favorites, hidden timestamps and a
 * download timeout from the stored fields, and returns a new copy from each project edit instead
 * of changing the current one. Each per-project edit looks up the path's ProjectSettings, or
 * starts from defaults, copies it with one field changed and puts it back into a new map. The
 * companion's three Json instances differ only in whether defaults are encoded and whether output
 * is indented.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SelfSettings(
    var internal: InternalSettings = InternalSettings(),
    var autostart: Boolean = true,
    var install_location: String? = null,
    @SerialName("channel_rollback_max_history")
    var channelHistory: Int = 2,
    var ordering: OrderingSettings = OrderingSettings(),
    var projects: Map<String, ProjectSettings> = emptyMap(),
    var proxy: ProxySettings = ProxySettings(),
    @SerialName("shell_scripts")
    var shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
    var statistics: StatisticsSettings = StatisticsSettings(),
    var network: NetworkSettings = NetworkSettings(),
    var ui: UISettings = UISettings(),
    var tools: ToolsSettings = ToolsSettings(),
    var update: UpdateSettings = UpdateSettings(),
    @SerialName("jetbrains_account")
    var jba: JetBrainsAccountSettings = JetBrainsAccountSettings(),
    var intellijPluginsPort: Int? = null,
) {
    /**
     * A timeout of zero or below counts as unset and falls back to DEFAULT_DOWNLOAD_TIMEOUT; a
     * positive value is read as milliseconds, so 30000 gives 30 seconds.
     */
    val networkDownloadTimeout: Duration
        get() = if (network.timeout > 0) Duration.ofMillis(network.timeout) else DEFAULT_DOWNLOAD_TIMEOUT

    /**
     * Only the favorite flag decides membership, so a hidden project can still be a favorite.
     */
    val favoriteProjects: Set<String>
        get() = projects.filter { it.value.favorite }.map { it.key }.toSet()

    // Unparsable hide timestamps map to Instant.MIN
    val hiddenProjects: Map<String, Instant>
        get() = projects.filter { it.value.hidden.isNotEmpty() }.mapValues { entry: Map.Entry<String, ProjectSettings> ->
            runCatching { Instant.from(TOOLBOX_FORMATTER.parse(entry.value.hidden)) }.getOrElse { Instant.MIN }
        }

    /**
     * Falls back to the companion's empty value both when the path is unknown and when its open
     * item is null.
     */
    fun getDefaultOpenItem(projectPath: String): ApplicationIdAndChannel = projects[projectPath]?.open ?: ApplicationIdAndChannel.Companion.empty

    /**
     * Local entries rank first, manual entries follow, and unlisted pairs share the last rank:
     * with 3 local and 2 manual entries, the second manual one gets 4 and any unlisted pair gets
     * 5.
     */
    fun getOrderingIndex(applicationId: String, channel: String): Int =
        ordering.local.indexOfFirst { it.applicationId == applicationId && it.channelId == channel }.let { localIndex ->
            if (localIndex >= 0) localIndex else {
                val manuallyAddedIndex = ordering.manual.indexOfFirst { it.applicationId == applicationId && it.channelId == channel }
                if (manuallyAddedIndex >= 0) manuallyAddedIndex + ordering.local.size else ordering.local.size + ordering.manual.size
            }
        }

    /**
     * Hide or unhide a project, storing the time it was hidden
     */
    fun markProjectHidden(path: String, hidden: Boolean): SelfSettings = copy(
        projects = projects + (path to (projects[path] ?: ProjectSettings()).copy(
            hidden = if (hidden) TOOLBOX_FORMATTER.format(Instant.now()) else ""
        ))
    )

    /**
     * As with the other setters, an unknown path gains a default entry even when favorite is
     * false.
     */
    fun markProjectFavorite(path: String, favorite: Boolean): SelfSettings = copy(
        projects = projects + (path to (projects[path] ?: ProjectSettings()).copy(favorite = favorite))
    )

    /**
     * Set which app and channel a project should open with by default
     */
    fun setProjectDefaultOpenItem(path: String, idAndChannel: ApplicationIdAndChannel?): SelfSettings = copy(
        projects = projects + (path to (projects[path] ?: ProjectSettings()).copy(open = idAndChannel))
    )

    companion object {
        // encodeDefaults matters only when encoding; when decoding, this instance skips unknown
        // keys and accepts lenient syntax.
        val parser: Json = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
            isLenient = true
            prettyPrint = false
        }
        // Leaving out fields equal to their defaults means a later change to a default applies to
        // anyone who never set that field.
        val diskWriter: Json = Json {
            encodeDefaults = false;
            ignoreUnknownKeys = true;
            isLenient = true;
            prettyPrint = true
        }
        val stringer: Json = Json {
            encodeDefaults = false;
            ignoreUnknownKeys = true;
            isLenient = true;
            prettyPrint = false
        }
    }
}
