package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.time.Instant
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** Finds the config directories of the IntelliJ-based tools and reads the projects of their recent-projects files. */
object IntellijProjectSourceHelper {
    // the macro the recent-projects file writes for the user's home directory
    private const val USER_HOME_MACRO = "\$USER_HOME$"

    /** Adds every set of [other] to the set of the same key of [target]. */
    fun mergeWith(target: MutableMap<String, MutableSet<String>>, other: Map<String, Set<String>>) {
        other.forEach { (key, values) -> target.getOrPut(key) { mutableSetOf() }.addAll(values) }
    }

    /** The default config directory of each tool, by application type. */
    fun getDefaultConfigDirs(
        localItems: List<LocalFeedItem>,
        remoteItems: List<ApplicationManagerModelRemoteEntry>,
    ): Map<String, Set<String>> {
        val result = mutableMapOf<String, MutableSet<String>>()
        (localItems.map { it.feedItem } + remoteItems.map { it.rootItem }).forEach { item ->
            val directory = item.intelliJPlatform?.defaultConfigDirectories?.config ?: return@forEach
            if (directory.isNotEmpty()) {
                result.getOrPut(item.applicationType) { mutableSetOf() }.add(directory.expandEnvironmentVariables())
            }
        }
        return result
    }

    /** The recent-projects files found in the config directories of older versions of each tool, by application type. */
    fun getGuessedConfigDirs(
        localItems: List<LocalFeedItem>,
        remoteItems: List<ApplicationManagerModelRemoteEntry>,
        osIntegrationManager: OSIntegrationManager,
    ): Map<String, Set<String>> {
        val result = mutableMapOf<String, MutableSet<String>>()
        (localItems.map { it.feedItem } + remoteItems.map { it.rootItem }).forEach { item ->
            item.intelliJPlatform?.configurations?.forEach { config ->
                val paths = osIntegrationManager.getOldConfigPaths(config)
                if (paths.isNotEmpty()) result.getOrPut(item.applicationType) { mutableSetOf() }.addAll(paths)
            }
        }
        return result
    }

    fun <T> getRemoteFeedItem(item: T): RemoteFeedItem = when (item) {
        is LocalFeedItem -> item.feedItem
        is RemoteFeedItem -> item
        else -> throw IllegalArgumentException("Not a feed item: $item")
    }

    fun <T> getOpenItem(item: T, customName: String): OpenItem = when (item) {
        is LocalFeedItem -> OpenItem.fromFeedItem(item, customName)
        is RemoteFeedItem -> OpenItem.fromFeedItem(item, customName)
        else -> throw IllegalArgumentException("Not a feed item: $item")
    }

    /** The recent-projects file of [config] when the tool keeps its data in [dataLocation]. */
    fun getConfigUserLocationPath(config: IntelliJConfiguration, dataLocation: String): String =
        (File(dataLocation) / "config" / "options" / config.recentProjectsFilename).absolutePath

    /**
     * Reads the projects of a recent-projects file: the keys of its `additionalInfo` map (with their open time,
     * else the file's time), or, in older files, the `recentPaths` list.
     */
    fun detectProjectsFromFile(config: IntelliJConfiguration, file: File): List<Project> {
        val fileTime = file.lastModified()
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        val options = document.getElementsByTagName("option").elements()
        val opened = linkedMapOf<String, Long>()
        options.firstOrNull { it.getAttribute("name") == "additionalInfo" }?.let { info ->
            info.getElementsByTagName("entry").elements().forEach { entry ->
                val key = entry.getAttribute("key")
                if (key.isEmpty()) return@forEach
                val timestamp = entry.getElementsByTagName("option").elements()
                    .firstOrNull { it.getAttribute("name") == "projectOpenTimestamp" }
                    ?.getAttribute("value")?.toLongOrNull()
                opened[key] = timestamp ?: fileTime
            }
        }
        if (opened.isEmpty()) {
            options.firstOrNull { it.getAttribute("name") == "recentPaths" }
                ?.getElementsByTagName("option")?.elements()
                ?.map { it.getAttribute("value") }
                ?.filter { it.isNotEmpty() }
                ?.forEach { opened[it] = fileTime }
        }
        val home = StandardPaths.home.absolutePath
        return opened.map { (key, time) ->
            val path = File(key.replace(USER_HOME_MACRO, home)).absolutePath
            Project(File(path).name, path, path, Instant.ofEpochMilli(time))
        }
    }

    private fun org.w3c.dom.NodeList.elements(): List<Element> =
        (0 until length).mapNotNull { item(it) as? Element }
}
