/*
 * Maintains one merged list of projects gathered from several project sources and publishes it as
 * a state flow of sorted model entries. Detection callbacks from sources, changes to the projects
 * settings and changes to local dominating entries all lead to updateProjects. It concatenates
 * every source's projects, runs them through the filter pipeline and emits only when the result
 * differs from the previous list. The current list and the dominating entries are mutable fields
 * shared by updateProjects, filter and getProjectByVcsInfo. A debounced collector started in init
 * forwards settled states to the statistics manager.
 */
package com.jetbrains.toolbox.projects.manager

import com.jetbrains.toolbox.Project
import com.jetbrains.toolbox.ProjectSource
import com.jetbrains.toolbox.ProjectsHelper
import com.jetbrains.toolbox.ProjectsUpdateReason
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.fromProject
import com.jetbrains.toolbox.deepEquals
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager

import java.time.Instant
import java.time.temporal.ChronoUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

@Suppress("UsePropertyAccessSyntax")
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class LocalProjectsManagerImpl(private val projectSources: List<ProjectSource>,
                               private val settingsManager: SettingsManager,
                               val statisticsManager: StatisticsManager,
                               override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO) : ProjectsManager<ApplicationManagerModelProjectEntry>, CoroutineScope {
  /**
   * Last filtered list; replaced only when a recomputation differs by deepEquals, so it matches
   * the latest emitted state.
   */
  var projects: List<Project> = emptyList()
    private set
  /**
   * Holds only entries whose activation declares a non-empty dominates list; filter passes it to
   * addDominates.
   */
  private var dominatingItems: List<ApplicationManagerModelLocalEntry> = emptyList()

  private val _state = MutableStateFlow<List<ApplicationManagerModelProjectEntry>>(emptyList())
  override val state = _state.asStateFlow()

  init {
    // Each callback recomputes the whole list from all sources, using the reason the source
    // passes, not just that source's projects.
    projectSources.forEach { it.projectsDetected { updateProjects(it) } }
    launch {
      // Statistics see only states that stay unchanged for 30 seconds: emissions at 0s and 10s
      // produce one report at about 40s, carrying the second list.
      state.debounce(30_000)
        .collect { statisticsManager.reportProjectStatuses(it) }
    }
  }

  /**
   * Keeps only the local entries that dominate other items and refreshes the projects when they change
   */
  suspend fun setLocalDominatingItems(items: List<ApplicationManagerModelLocalEntry>) {
    val localItemsWithDominates = items.filter {
      // A null activation, a null dominates list or an empty one all drop the entry.
      val dominates = it.localItem.feedItem.activation?.dominates
      !dominates.isNullOrEmpty()
    }

    // Recomputes only when the kept set changes, so repeated calls with equivalent items do
    // nothing.
    if (!dominatingItems.deepEquals(localItemsWithDominates)) {
      dominatingItems = localItemsWithDominates
      updateProjects(ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
    }
  }

  /**
   * Listener for settings changes.
   * @param oldSettings the old settings
   * @param newSettings the new settings
   */
  suspend fun onSettingsChange(oldSettings: SelfSettings, newSettings: SelfSettings) {
    // Launched in this manager's scope, so the caller returns without waiting; settings changes
    // outside the projects section are ignored.
    launch {
      if (oldSettings.projects != newSettings.projects) {
        updateProjects(ProjectsUpdateReason.PROJECTS_SETTINGS_CHANGED)
      }
    }
  }

  override suspend fun refresh() {
    projectSources.forEach {
      // Each source has its own try, so one failing search is logged with that source and the
      // remaining sources are still searched.
      try {
        it.forcedSearch()
      } catch (e: Throwable) {
        Logger.error(e, "$it${messages[6]}")
      }
    }
  }

  private suspend fun updateProjects(updateReason: ProjectsUpdateReason) {
    val started = Instant.now()

    val unfilteredProjects = mutableListOf<Project>()
    // Source order sets the order of projects before merging.
    projectSources.forEach { unfilteredProjects.addAll(it.projects) }

    // apply filtering/merging
    val updatedProjects = filter(unfilteredProjects)

    // On an equal result nothing is emitted and projects stays unchanged, but the duration is
    // still logged.
    if (!projects.deepEquals(updatedProjects)) {
      projects = updatedProjects
      // Sorting makes the published order independent of source order.
      _state.emit(projects.map { project ->
        fromProject(project)
      }.sorted())
    }

    // Milliseconds spent collecting, filtering and possibly emitting.
    val duration = ChronoUnit.MILLIS.between(started, Instant.now())
    Logger.info(messages[9] + duration + messages[5] + updatedProjects.size + messages[1] + updateReason)
  }

  /**
   * Filters the given projects list taking into account various states
   */
  @Suppress("MoveVariableDeclarationIntoWhen")
  suspend fun filter(projects: List<Project>): List<Project> {
    // Settings are read when filter runs, so each recomputation uses the current favorites and
    // hidden lists.
    val previousFavorites = settingsManager.settings.value.favoriteProjects
    val hiddenProjects = settingsManager.settings.value.hiddenProjects

    // Order matters: merging runs first, so hidden and favorite states apply to collapsed
    // projects, and hidden flags are updated before hidden projects are removed.
    val result = with(ProjectsHelper) {
      projects
        // merge the projects so duplicates collapse
        .let { mergeProjects(it) }
        //update hidden state
        .let { updateHidden(it, hiddenProjects, settingsManager) }
        // hide from collection the hidden projects
        .let { removeHidden(it, hiddenProjects) }
        // preserve favorite states for incoming projects
        .let { setupFavorites(it, previousFavorites) }
        // This will merge by dominance asserting correct order
        .let { setDefaultOpenItems(it, settingsManager.settings.value) }
        // attach the local dominating items info to projects
        .let { addDominates(it, dominatingItems) }
        // resolve the vcsTypes for git projects
        .let { addExistingGitVcs(it) }
    }

    return result
  }

  fun getProjectByVcsInfo(vcsInfo: VcsInfo): Project? = projects.firstOrNull {
    // Returns the first project in current list order with any similar VCS info, or null when none
    // matches.
    it.getVcsInfo().any { info -> info.isSimilar(vcsInfo) }
  }

  private companion object {
    // String table decoded from length-prefixed chunks
    private val messages: Array<String> = ArrayList<String>(10).also {
      decodeChunks("", 125, '/', it)
      decodeChunks("", 120, '\u0011', it)
    }.toTypedArray()

    private fun decodeChunks(encoded: String, key: Int, firstLength: Char, into: MutableList<String>) {
      // The first chunk's length comes from firstLength; each later chunk's length is the code of
      // the character just before it, and the loop stops once the index reaches the end.
      var length = firstLength.code
      var index = 0
      while (true) {
        into.add(decode(key, encoded.substring(index, index + length)))
        index += length
        if (index >= encoded.length) return
        length = encoded[index].code
        index++
      }
    }

    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      // A chunk of one character gets an extra xor with 0xd before the common mask.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xd).toChar()
      }
      for (i in chars.indices) {
        // The mask repeats every seven characters and is combined with the call's key.
        val mask = when (i % 7) {
          0 -> 74
          1 -> 66
          2 -> 122
          3 -> 111
          4 -> 47
          5 -> 17
          else -> 13
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning lets equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
