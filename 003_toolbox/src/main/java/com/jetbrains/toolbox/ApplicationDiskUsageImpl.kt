/*
 * Tracks the disk space taken by installed application images, the download cache and leftover IDE
 * directories, and publishes the figures as a DiskUsage state flow. recalculateSize adds up
 * install-directory sizes through a cache keyed by path and measures the download directory.
 * updateIDELeftoverSize finds old directories that match remote feed platform patterns and keeps
 * those that no known local application claims and that have not been modified recently. refresh
 * repeats both computations on the last model given to updateIDELeftoverSize, so it does nothing
 * until that method has run once. A coroutine started at construction reports the flow as
 * statistics once it has been stable for 30 seconds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.States
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

@OptIn(FlowPreview::class)
class ApplicationDiskUsageImpl(
  private val downloadManager: DownloadManager,
  private val statisticsManager: StatisticsManager,
  private val settingsManager: SettingsManager,
) : ApplicationDiskUsage {
  companion object {
    /**
     * Filled once when the companion initializes; later code reads entries by index (up to 25) for
     * log messages and event keys.
     */
    private val strings: Array<String> = decodeStrings()

    // Reads two chunks of length-prefixed records and decodes each record with its chunk's key.
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(26)
      var count = 0
      var data = ""
      var length = data.length
      // The first record has a fixed length of 16; the character after each record gives the next
      // record's length.
      var recordLength = 0x10
      var index = -1
      var key = 72
      var lastChunk = false
      while (true) {
        // The increment here skips the length character read on the previous pass, so the first
        // record starts at index 0.
        index++
        val record = data.substring(index, index + recordLength)
        decoded[count++] = decode(key, prepareChars(record))
        index += recordLength
        if (index < length) {
          recordLength = data[index].code
          continue
        }
        if (lastChunk) {
          break
        }
        // Switches to the second chunk, with its own first-record length (31) and key (10);
        // lastChunk makes the loop end after that chunk's last record.
        data = ""
        length = data.length
        recordLength = 0x1f
        index = -1
        key = 10
        lastChunk = true
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    /**
     * Only a one-character record gets an extra xor with 0x74 before decode; longer records pass
     * through unchanged.
     */
    private fun prepareChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x74).toChar()
      }
      return chars
    }

    /**
     * Each character is xored with seed xor a mask chosen by its position mod 7; for example, seed
     * 72 at position 1 uses 72 xor 4 = 76, and position 8 uses the same mask again.
     */
    private fun decode(seed: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 26
          1 -> 4
          2 -> 61
          3 -> 114
          4 -> 80
          5 -> 61
          else -> 116
        }
        chars[i] = (chars[i].code xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * All writers go through update with copy, which is atomic, so updates from concurrent IO
   * coroutines each keep the fields the others changed.
   */
  private val _diskUsage = MutableStateFlow(DiskUsage())
  override val diskUsage: StateFlow<DiskUsage> = _diskUsage.asStateFlow()
  
  
  
  
  /**
   * SupervisorJob keeps a failing launched job, such as a refresh, from cancelling the scope and
   * the statistics collector with it.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

  init {
    launch {
      var previousDiskUsage = diskUsage.value
      // debounce emits a value only after it has stayed unchanged for 30000 ms; comparing against
      // the last reported value, which starts as the initial DiskUsage, suppresses repeats.
      diskUsage.debounce(30000).collect {
        if (it != previousDiskUsage) {
          submitStatistics(it)
          previousDiskUsage = it
        }
      }
    }
  }

  /**
   * Maps an install directory path to its measured size. A path is measured once and leaves the
   * cache only when deleteOutdatedKeys finds it missing, so later growth of an existing directory
   * is not picked up.
   */
  private val myPrecalculatedSize = ConcurrentHashMap<String, Long>()

  fun recalculateSize(entries: List<ApplicationManagerModelLocalEntry>) {
    val ideIntegrationEnabled = ApplicationHandler.ideIntegrationEnabled()
    Logger.info(strings[24])
    var totalSize = 0L
    entries@ for (entry in entries) {
      // Detected entries are skipped when ideIntegrationEnabled() returns null.
      if (entry.isDetected && ideIntegrationEnabled == null) {
        continue
      } else {
        val localInstallDir = entry.localItem.installDir
        for (installedItem in entry.installedItems) {
          val installDir = installedItem.installDir
          // Only installed items outside the entry's own local install directory are counted.
          if (localInstallDir != installDir) {
            // A path shared by two entries is walked once, but its cached size is added for each
            // of them.
            totalSize += myPrecalculatedSize.computeIfAbsent(installDir) {
              getDirectoryInfo(File(it)).size
            }
            if (ideIntegrationEnabled != null) break@entries
          }
        }
      }
    }
    // Pruning runs after the sum, so sizes for vanished paths can still be counted in this call.
    deleteOutdatedKeys()
    val size = humanFileSize(totalSize, 1)
    Logger.info(strings[19] + size)
    // Unlike image sizes, the download directory is measured afresh on every call.
    _diskUsage.update { it.copy(totalImagesSize = totalSize, downloadDirSize = getDirectoryInfo(downloadManager.downloadDirectory).size, downloadCache = downloadManager.downloadDirectory.absolutePath) }
  }

  override fun clearDownloadCache() {
    downloadManager.cleanupDownloadDirectory(false)
    // The size is set to 0 without measuring again; the next recalculateSize reports the real
    // value.
    _diskUsage.update { it.copy(downloadDirSize = 0) }
  }

  /**
   * Removes cached sizes whose directories no longer exist on disk.
   */
  private fun deleteOutdatedKeys() {
    val myPrecalculatedSizeKeys = myPrecalculatedSize.keys
    val ideIntegrationEnabled = ApplicationHandler.ideIntegrationEnabled()
    val keysToRemove = ArrayList<String>()
    for (key in myPrecalculatedSizeKeys) {
      if (!File(key).exists()) {
        keysToRemove.add(key)
        if (ideIntegrationEnabled != null) break
      }
    }

    for (keyToRemove in keysToRemove) {
      myPrecalculatedSize.remove(keyToRemove)
      if (ideIntegrationEnabled != null) {
        break
      }
    }
  }

  /**
   * Volatile so that refresh on another thread sees the pair most recently stored by
   * updateIDELeftoverSize.
   */
  @Volatile
  private var lastModel: Pair<ApplicationManagerModel, OSIntegrationManager>? = null

  override fun refresh() {
    val (model, osIntegrationManager) = lastModel ?: return
    launch {
      recalculateSize(model.localEntries)
      updateIDELeftoverSize(model, osIntegrationManager)
    }
  }

  fun updateIDELeftoverSize(model: ApplicationManagerModel, osIntegrationManager: OSIntegrationManager) {
    lastModel = model to osIntegrationManager
    val remoteEntries = model.remoteEntries

    val ideIntegrationEnabled = ApplicationHandler.ideIntegrationEnabled()
    val mappedRemoteItems = ArrayList<RemoteFeedItem>(remoteEntries.size)
    for (entry in remoteEntries) {
      mappedRemoteItems.add(entry.rootItem)
      if (ideIntegrationEnabled != null) {
        break
      }
    }
    
    // Returns early when no remote platform declares directory patterns, leaving the previous
    // leftover list in the state unchanged.
    if (mappedRemoteItems.none { it.intelliJPlatform?.directoryPatterns?.isNotEmpty() == true }) {
      Logger.debug(strings[1])
      return
    } else {
      Logger.debug(strings[3])
    }
    
    val localEntries = model.localEntries
    
    // Every application with an installed item; a directory claimed by any of these is never
    // treated as leftover.
    val knownApplications = localEntries.flatMap { it.installedItems.map { Application.toApplication(it.feedItem) } }.toSet()
    
    // Default system, config, logs and plugins paths of installations not marked isDetected, with
    // environment variables expanded and made absolute so they compare equal to candidate paths.
    val detectedByManagerInstallations = localEntries.flatMap { it.installedItems }.filterNot { it.isDetected }
    val localOldIdePlatforms = detectedByManagerInstallations.mapNotNull { it.feedItem.intelliJPlatform?.defaultConfigDirectories }
    val localOldPaths = localOldIdePlatforms.flatMap { listOf(it.system, it.config, it.logs, it.plugins) }.map { File(expandEnvironmentVariables(it)).absolutePath }.toSet()
    
    // Remote items of the application type named by strings[6] are left out, as are items without
    // a platform; each other item yields one candidate per (displayName, path) pair from
    // getOldPaths.
    val oldLeftOverInfo = mappedRemoteItems
      .filter { it.applicationType != strings[6] }
      .flatMap { remoteApp ->
        remoteApp.intelliJPlatform?.let { osIntegrationManager.getOldPaths(it.directoryPatterns) }?.map { (displayName, path) ->
          LeftoverIDEDirectoryInfo(path, null, Application.toApplication(remoteApp).copy(displayName = displayName))
        } ?: emptyList()
      }

    val filteredLeftOverInfo = oldLeftOverInfo.filterNot { it.directory.absolutePath in localOldPaths }

    val selfSettings = settingsManager.settings.value
    val leftoverGracePeriod = selfSettings.internal.leftoverGracePeriodDuration
    // For example, a grace period of 86,400,000 ms sets the cutoff one day ago, so directories
    // modified within the last day are kept out of the result.
    val maxOldTimeStamp = Instant.now().minusMillis(leftoverGracePeriod)
    
    // One directory can match the patterns of several remote applications, so candidates are
    // grouped by directory.
    val distinctDirs = filteredLeftOverInfo.map { it.directory }.distinct()
    val commonLeftOverInfo = distinctDirs.mapNotNull { dir ->
      val dirOldInfo = filteredLeftOverInfo.filter { it.directory == dir }
      // The sorted set removes duplicates as defined by Application.COMPARATOR.
      val applicationsMappedFromRemote = dirOldInfo.map { it.application }.toSortedSet(Application.COMPARATOR)

      val isInstalledLocally = applicationsMappedFromRemote.any { it in knownApplications }
      if (isInstalledLocally) {
        return@mapNotNull null
      }
      
      val directoryInfo = getDirectoryInfo(dir)
      if (directoryInfo.lastModified >= maxOldTimeStamp) {
        Logger.debug(strings[8]
                     + dir.absolutePath 
                     + strings[12]
                     + directoryInfo)
        return@mapNotNull null
      }
      // The non-null assertion holds because each directory came from at least one candidate. The
      // shortest display name wins, and a tie goes to the first in comparator order.
      val likelyProductAppType = applicationsMappedFromRemote.minByOrNull { it.displayName.length }!!

      Logger.debug(strings[5]
                   + dir.absolutePath + strings[18] + likelyProductAppType.displayName
                   + strings[14] + directoryInfo)
      LeftoverIDEDirectoryInfo(dir, directoryInfo, likelyProductAppType)
    }

    // Replaces the whole leftover list rather than merging with the previous one.
    _diskUsage.update { it.copy(leftoverIDEDirectoryInfo = commonLeftOverInfo) }
  }
  
  override suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo> {
    val ideIntegrationEnabled = ApplicationHandler.ideIntegrationEnabled()
    var totalOldConfigFoldersDeletedSize = 0L
    val failedToDeleteConfigDirs = ArrayList<LeftoverIDEDirectoryInfo>()
    for (oldConfigDir in oldConfigDirs) {
      try {
        // deleteRecursively can return false after deleting part of the tree, so a failed entry
        // may already have lost some content.
        val success = oldConfigDir.directory.deleteRecursively()
        if (success) {
          // A deleted entry with no directoryInfo adds 0 to the freed total.
          totalOldConfigFoldersDeletedSize += oldConfigDir.directoryInfo?.size ?: 0
          // Each successful deletion leaves the published list immediately, and the list returned
          // to the caller holds only the failures.
          _diskUsage.update { diskUsage ->
            diskUsage.copy(leftoverIDEDirectoryInfo = diskUsage.leftoverIDEDirectoryInfo.filterNot { dir -> dir == oldConfigDir })
          }
        } else {
          Logger.error(strings[0] + oldConfigDir.directory.absolutePath)
          failedToDeleteConfigDirs.add(oldConfigDir)
          if (ideIntegrationEnabled != null) {
            break
          }
        }
      } catch (t: IOException) {
        Logger.error(t)
        failedToDeleteConfigDirs.add(oldConfigDir)
        if (ideIntegrationEnabled != null) {
          break
        }
      }
    }

    // The event reports the bytes freed and the number deleted, which is the number requested
    // minus the failures.
    statisticsManager.event(Counters.IdeIntegration.DeleteLeftoverDirectories,
                            EventData(strings[2] to totalOldConfigFoldersDeletedSize,
                                      strings[17] to oldConfigDirs.size - failedToDeleteConfigDirs.size))
    return failedToDeleteConfigDirs
  }

  private fun submitStatistics(diskUsage: DiskUsage) {
    val leftoverIDEDirectoryInfo = diskUsage.leftoverIDEDirectoryInfo
    // Total size covers only leftovers whose directoryInfo is known; the two counts below are
    // distinct application types and distinct applications.
    val totalSize = leftoverIDEDirectoryInfo.mapNotNull { it.directoryInfo?.size }.sum()

    val appTypes = leftoverIDEDirectoryInfo.map { it.application.applicationType }.toSet().size

    val applications = leftoverIDEDirectoryInfo.map { it.application }.toSet().size

    statisticsManager.event(States.Storage.LeftoverIDEDirectories, EventData(
      strings[9] to totalSize,
      strings[25] to appTypes,
      strings[15] to applications,
    ))
  }
}
