/*
 * Finds recent IntelliJ projects for the installed and remote application entries by reading each
 * configuration's recent-projects file and caching the parsed projects per file path. A model
 * update or a forced search chooses an update reason and starts a search on the worker thread,
 * serialized by a mutex. Each search merges newly found config directories into the two path maps,
 * collects config file paths per application type, and re-parses only files that are uncached or
 * newer than their cache entry. The result replaces the published project list, or is appended to
 * it for a single changed file, and then listeners are notified.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class IntelliJProjectSource(
  private var cache: ProjectCache,
  private val osIntegrationManager: OSIntegrationManager
) : ProjectSource() {

  /**
   * Entry snapshots are atomic, so setModel can compare and swap them without taking the mutex.
   */
  private val localEntries = AtomicReference<List<ApplicationManagerModelLocalEntry>>(listOf())
  private val remoteEntries = AtomicReference<List<ApplicationManagerModelRemoteEntry>>(listOf())
  /**
   * Keyed by application type and only ever merged into, so directories found in earlier searches
   * stay in later ones.
   */
  private val defaultConfigDirs = mutableMapOf<String, MutableSet<String>>()
  private val guessedConfigPaths = mutableMapOf<String, MutableSet<String>>()
  /**
   * Serializes searches, so the path maps, the cache and the published list are changed by one
   * search at a time.
   */
  private val myLock = Mutex()

  /**
   * A list counts as changed when it is not equal to the stored one; for example, changed local
   * and remote entries give LOCAL_AND_REMOTE_ENTRIES_CHANGED, and no change starts no search at
   * all.
   */
  override fun setModel(model: ApplicationManagerModel) {
    var reason: ProjectsUpdateReason = ProjectsUpdateReason.NO_REASON
    val newLocalEntries = model.localEntries
    if (newLocalEntries != localEntries.get()) {
      localEntries.set(newLocalEntries)
      reason = ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED
    }
    val newRemoteEntries = model.remoteEntries
    if (newRemoteEntries != remoteEntries.get()) {
      remoteEntries.set(newRemoteEntries)
      reason = if (reason == ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
        ProjectsUpdateReason.LOCAL_AND_REMOTE_ENTRIES_CHANGED
      else
        ProjectsUpdateReason.REMOTE_ENTRIES_CHANGED
    }
    if (reason != ProjectsUpdateReason.NO_REASON) {
      findProjects(reason)
    }
  }

  override fun forcedSearch() {
    findProjects(ProjectsUpdateReason.FORCED_UPDATE)
  }

  private fun findProjects(reason: ProjectsUpdateReason, updatedFile: String = "") {
    WorkerThread.runInThread {
      myLock.withLock {
        // A failed search yields null, which leaves the published list alone and emits no event.
        val newProjects = try {
          findProjects(updatedFile)
        } catch (e: Throwable) {
          Logger.error(e, StepMessages.stepMessages[0])
          null
        }

        newProjects?.let {
          // An equal result is not re-published, except for FILE_CHANGED, which always publishes.
          if (reason != ProjectsUpdateReason.FILE_CHANGED && projectsList.get() == newProjects) {
            Logger.info(StepMessages.stepMessages[2])
          } else {
            // Only the changed file was scanned, so its projects are added to the current list:
            // [A, B] plus [C] gives [A, B, C].
            val resultedProjects = if (reason == ProjectsUpdateReason.FILE_CHANGED) {
              projectsList.get() + newProjects
            } else {
              newProjects
            }

            projectsList.set(resultedProjects)
            emitProjectsDetected(reason)
          }
        }
      }
    }
  }

  private fun findProjects(updatedFile: String = ""): List<Project> {
    val dataLocations: MutableMap<String, MutableList<String>> = HashMap()
    val customNames: MutableMap<String, String> = LinkedHashMap()
    val localItems: MutableList<LocalFeedItem> = ArrayList()
    // Entries still installing are skipped entirely, so they add no names, data locations or
    // items.
    for (entry in localEntries.get().asSequence().filter { !it.isInstalling }) {
      val customName = entry.customName
      if (customName.isNotEmpty()) {
        // Keyed by install directory, so a later entry with the same directory overwrites the
        // earlier name.
        customNames[entry.localItem.installDir] = customName
      }

      val dataLocation = entry.settingsModel.intellij?.dataLocation
      if (!dataLocation.isNullOrEmpty()) {
        // One application type can collect several data locations, one from each matching entry.
        dataLocations.computeIfAbsent(entry.rootItem.applicationType) { ArrayList() }.add(dataLocation)
      }

      localItems.add(entry.localItem)
    }

    val remoteItems = remoteEntries.get()

    IntellijProjectSourceHelper.mergeWith(
      defaultConfigDirs,
      IntellijProjectSourceHelper.getDefaultConfigDirs(localItems, remoteItems)
    )
    IntellijProjectSourceHelper.mergeWith(
      guessedConfigPaths,
      IntellijProjectSourceHelper.getGuessedConfigDirs(localItems, remoteItems, osIntegrationManager)
    )

    val filteredRemoteItems = getFilteredRemoteItems(localItems, remoteItems)

    Logger.info(messageTable[0])
    // The empty fallback is non-null, so the caller publishes it as a real result.
    return runCatching {
      findItemsProjects(updatedFile, localItems, dataLocations, customNames)
        .plus(findItemsProjects(updatedFile, filteredRemoteItems, dataLocations))
    }.getOrElse {
      Logger.error(it, messageTable[7])
      emptyList()
    }
  }

  /**
   * Keeps the root item of the first remote entry of each application type that is not installed
   * locally; with local type {A} and remote types A, B, B, only the first B is kept.
   */
  private fun getFilteredRemoteItems(
    localItems: List<LocalFeedItem>,
    remoteFeed: List<ApplicationManagerModelRemoteEntry>
  ): List<RemoteFeedItem> {
    val remoteFilteredItems: MutableList<RemoteFeedItem> = java.util.ArrayList()
    val knownTypes: MutableSet<String> = java.util.LinkedHashSet()
    for (applicationType in localItems.asSequence().map { it.applicationType }) {
      knownTypes.add(applicationType)
    }
    for (remoteEntry in remoteFeed.asSequence()) {
      val applicationType = remoteEntry.applicationType
      if (!knownTypes.contains(applicationType)) {
        remoteFilteredItems.add(remoteEntry.rootItem)
      }
      knownTypes.add(applicationType)
    }
    return remoteFilteredItems
  }

  /**
   * Each item is resolved to its feed root item, and items without an IntelliJ platform are
   * skipped; custom names apply only to local items.
   */
  private fun <T> findItemsProjects(
    updatedFile: String,
    items: List<T>,
    dataLocations: Map<String, List<String>>,
    customNames: Map<String, String> = emptyMap()
  ): List<Project> {
    val result = ArrayList<Project>()
    for (item in items) {
      val rootItem = IntellijProjectSourceHelper.getRemoteFeedItem(item)
      rootItem.intelliJPlatform?.let {
        runCatching {
          for (config in it.configurations) {
            val configPaths = getConfigPaths(rootItem, config, dataLocations)

            val customName = if (item is LocalFeedItem) {
              customNames[item.installDir] ?: ""
            } else {
              ""
            }

            configPaths
              .filter { updatedFile.isEmpty() || updatedFile == it }
              .map { configPath -> File(configPath) }
              .filter { file -> file.exists() }
              .forEach { file ->
                val path = file.absolutePath
                // The file is parsed again when it is uncached or newer than the cached timestamp:
                // a cached time of 100 against a file time of 150 re-parses it.
                if (!cache.cached(path) || cache.lastModified(path) < file.lastModified()
                ) {
                  val projects =
                    IntellijProjectSourceHelper.detectProjectsFromFile(config, file)
                  cache.update(path, ProjectCacheItem(projects, file.lastModified()))
                }

                val projects = cache.getProjects(path)
                result.addAll(projects)
                // Each project found through this item gets an open item that carries the item and
                // its custom name.
                projects.forEach { project -> project.appendOpenItem(IntellijProjectSourceHelper.getOpenItem(item, customName)) }
              }
          }
        }.getOrElse { error ->
          Logger.warn(error, messageTable[9] + item)
        }
      }
    }
    return result
  }

  /**
   * Returns the guessed paths first, then the default-directory recent-projects files that exist,
   * then the paths under the user data locations.
   */
  private fun getConfigPaths(
    rootItem: RemoteFeedItem,
    config: IntelliJConfiguration,
    dataLocations: Map<String, List<String>>
  ): List<String> {
    val applicationType = rootItem.applicationType
    // The guessed set is copied, so appending below leaves the shared map unchanged.
    val configPaths = guessedConfigPaths[applicationType]?.toMutableList() ?: mutableListOf<String>()
    val defaultPaths = defaultConfigDirs[applicationType]?.map {
      File(it) / messageTable[2] / config.recentProjectsFilename
    }?.filter {
      it.exists()
    }?.map {
      it.absolutePath
    } ?: listOf()

    configPaths.addAll(defaultPaths)
    configPaths.addAll(
      dataLocations[applicationType]?.map {
        IntellijProjectSourceHelper.getConfigUserLocationPath(config, it)
      } ?: listOf()
    )

    return configPaths
  }

  /**
   * Log text for the search steps, looked up by index; init interns each entry.
   */
  private object StepMessages {
    val stepMessages = Array(4) { "" }

    init {
      for ((index, message) in stepMessages.withIndex()) {
        stepMessages[index] = message.intern()
      }
    }
  }

  companion object {
    /**
     * Log text and path segment table looked up by index; init interns each entry.
     */
    private val messageTable = Array(11) { "" }

    init {
      for ((index, message) in messageTable.withIndex()) {
        messageTable[index] = message.intern()
      }
    }
  }
}
