/*
 * Prepares project lists for display. It merges entries that share a path, applies default open
 * items, favorites and hidden state from settings, adds open items from dominating local installs,
 * and attaches a Git remote URL read from each project's .git/config. Most functions mutate the
 * given projects in place through onEach and return the same list, while mergeProjects and
 * removeHidden build new lists. Git lookups are memoized in a map kept for the life of the object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

object ProjectsHelper {
    /**
     * Keyed by the absolute path of the config file; NO_VCS results are stored too, so a missing
     * or unreadable config is not read again.
     */
    private val vcsInfoCache = mutableMapOf<String, VcsInfo>()

    private fun getFullPathKey(project: Project): String {
        // Windows paths compare case-insensitively, so C:\Foo and c:\foo fall into one group.
        return if (OS.isWindows()) project.fullPath.lowercase() else project.fullPath
    }

    fun mergeProjects(projects: List<Project>): List<Project> {
        val projectsMap = mutableMapOf<String, MutableList<Project>>()
        for (project in projects) {
            val key = getFullPathKey(project)
            val projectList: MutableList<Project> = projectsMap.getOrPut(key) { mutableListOf() }
            projectList.add(project)
        }

        return projectsMap.mapValues {
            if (it.value.size > 1) {
                // Groups are ordered by Project.compareByTime before merging, so that order
                // decides which entry is the base copy and the order merges apply.
                it.value.sortWith { a: Project, b: Project -> Project.compareByTime(a, b) }
                // If there are multiple projects with the same path, merge them into a copy of the first one.
                val project = it.value.first().deepCopy()
                for (i in 1..<it.value.size) {
                    project.merge(it.value[i])
                }
                // After merging, the first installed open item becomes the default; if none is
                // installed, the copied default is kept.
                project.openItems().firstOrNull { item -> item.installed }?.let { item ->
                    project.defaultOpenItemKey = ApplicationIdAndChannel(
                        item.applicationType,
                        item.channelId
                    )
                }
                project.sortOpenItems()
                project
            } else {
                // Single entries are copied too, so the result never shares Project objects with
                // the input.
                it.value.first().deepCopy()
            }
        }.values.toList()
    }

    fun setDefaultOpenItems(
        projects: List<Project>,
        settings: SelfSettings
    ): List<Project> = projects.onEach { project ->
        val item = settings.getDefaultOpenItem(project.fullPath)
        // An empty key from settings leaves any default already set, such as one chosen by
        // mergeProjects.
        if (!item.isEmpty) {
            project.defaultOpenItemKey = item
        }
    }


    fun updateHidden(
        projects: List<Project>,
        hidden: Map<String, Instant>,
        settingsManager: SettingsManager
    ): List<Project> = projects.onEach { project ->
        val hiddenAt = hidden[project.fullPath] ?: return@onEach

        // A project modified after it was hidden is unhidden in settings; this function does not
        // remove anything from the list.
        if (hiddenAt < project.lastModified) {
            settingsManager.settings.update { settings -> settings.markProjectHidden(project.fullPath, false) }
        }
    }

    fun setupFavorites(
        projects: List<Project>,
        favorites: Set<String>
    ): List<Project> = projects.onEach {
        it.favorite = favorites.contains(it.fullPath)
    }

    fun removeHidden(
        projects: List<Project>,
        hidden: Map<String, Instant>,
    ): List<Project> {
        return projects.filter {
            // Instant.MIN lets never-hidden projects pass; one hidden at T stays only if its
            // lastModified is later than T.
            val hiddenAt = hidden[it.fullPath] ?: Instant.MIN
            hiddenAt < it.lastModified
        }
    }

    fun addDominates(
        projects: List<Project>,
        localItems: List<ApplicationManagerModelLocalEntry>,
    ): List<Project> {

        val dominates: MutableMap<String, List<ApplicationManagerModelLocalEntry>?> = mutableMapOf()
        projects.filter { it.openItems().isNotEmpty() }.forEach { project ->
            val appName = project.openItems()[0].applicationType
            // The dominating items are looked up once per application type, taken from each
            // project's first open item.
            dominates.putIfAbsent(
                appName,
                ApplicationManagerImpl.findDominatingActivationItem(localItems, appName)
            )
            val openItems = project.openItems()
            dominates[appName]?.forEach { localItem ->
                val item = OpenItem.fromFeedItem(localItem.localItem, localItem.customName)
                // An item is appended only if no existing open item has the same build and
                // application type.
                if (openItems.none { it.build == item.build && it.applicationType == item.applicationType }) {
                    project.appendOpenItem(item)
                }
            }
        }

        return projects

    }

    fun addExistingGitVcs(projects: List<Project>): List<Project> {
        return projects.onEach { project ->
            val vcs = getExistingGitVcs(project)
            if (vcs != VcsInfo.NO_VCS) {
                project.addVcsItem(vcs)
            }
        }
    }

    private fun getExistingGitVcs(project: Project): VcsInfo {
        // Builds <fullPath>/.git/config.
        val file = File(project.fullPath) / ".git" / "config"
        return vcsInfoCache.computeIfAbsent(file.absolutePath) {
            try {
                if (file.exists()) {
                    var inRemoteOriginSection = false
                    for (line in file.readLines()) {
                        // Leading indentation is removed before matching, so an indented section
                        // header is also recognised.
                        if (line.trimIndent().startsWith("""[remote "origin"]""")) {
                            inRemoteOriginSection = true
                            continue
                        }
                        if (inRemoteOriginSection) {
                            // An unindented line ends the section's entries
                            if (!line.startsWith(" ") && !line.startsWith("\t")) {
                                inRemoteOriginSection = false
                            }
                            // For example, "\turl = git@host:repo.git" splits into ["\turl",
                            // "git@host:repo.git"], and the trimmed key matches "url".
                            val parts = line.split("\\s*=\\s*".toRegex()).filter { s -> s.isNotEmpty() }
                            if (parts.size > 1 && parts[0].trim() == "url") {
                                return@computeIfAbsent VcsInfo(parts[1])
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any failure is logged and falls through to NO_VCS, which is then cached for this
                // path.
                Logger.info(e, "Failed to load git info for ${project.fullPath}: ${e.message}")
            }
            VcsInfo.NO_VCS
        }
    }
}
