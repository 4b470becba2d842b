/*
 * Keeps the in-memory view of applications on this machine: installed items from the local feed,
 * detected items from the detected feed, and builds that are still installing. updateLocalFeed
 * refreshes both lists, replaces each only when its contents change, and raises onLocalFeedUpdated
 * for every change. The first refresh releases a semaphore that callers of awaitInitialDetection
 * wait on. Install, uninstall, remove, clean-up and run requests are each handed to a dedicated
 * action object, while allocNewChannel reserves a fresh channel directory that counts as
 * installing until its progress finishes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.tinylog.kotlin.Logger

class LocalApplications(private val localFeed: LocalApplicationsFeed,
    private val detectedFeed:DetectedApplicationsFeed,
                         private val downloadManager: DownloadManager,
                         private val appSettings: ChannelSettingsManager,
                         private val accountManager: AccountManager,
                         ) : LocalFeedItemsProvider, LocalChannelProvider {
  /**
   * One LocalChannel per directory, so repeated lookups for the same path share a single instance.
   */
  private val myLocalChannels = mutableMapOf<File, LocalChannel>()

  /**
   * Both lists are replaced whole rather than mutated and are kept sorted by
   * LocalFeedItem.compareByVersion.
   */
  private var myLocalItems: List<LocalFeedItem> = listOf()
  private var myDetectedItems: List<LocalFeedItem> = listOf()
  /**
   * An entry is added by allocNewChannel and removed once that install's progress finishes.
   */
  private val myInstallingItems = mutableMapOf<LocalChannel, RemoteFeedItem>() // locations of installing apps
  /**
   * One permit that starts acquired, so withPermit suspends until updateLocalFeed releases it for
   * the first time.
   */
  private val myFirstDetectionLock = Semaphore(1, 1) // the mutex is locked until the first time local feed is updated
  private val emitOnLocalFeedUpdated = Signal<Unit>()

  companion object {
    // Built on first access and shared by every instance.
    private val strings by lazy { decodeStrings() }

    // The string table is stored as two chunks of length-prefixed entries, each chunk XOR-masked with its own key
    private fun decodeStrings(): Array<String> {
      val table = ArrayList<String>(35)
      decodeChunk("", 2, 63, table)
      decodeChunk("", 11, 123, table)
      return table.toTypedArray()
    }

    // The first entry is firstLength chars long; each later entry is preceded by one char whose
    // code gives that entry's length.
    private fun decodeChunk(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var start = 0
      while (true) {
        out.add(unmask(key, data.substring(start, start + length)))
        start += length
        if (start >= data.length) {
          return
        }
        length = data[start].code
        start++
      }
    }

    // Each char is XORed with key XOR a constant picked by its index modulo 7; the result is
    // interned.
    private fun unmask(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x74).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 87
          1 -> 125
          2 -> 4
          3 -> 14
          4 -> 58
          5 -> 104
          else -> 116
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    // Only an existing, non-empty directory is removed; a missing or empty one is left untouched.
    fun cleanupOldChannel(channel: LocalChannel) {
      val directory = channel.channelDirectory
      if (directory.exists() && directory.isDirectory) {
        val childs = directory.list()
        if (childs != null && childs.isNotEmpty()) {
          removeDirectoryRecursive(directory)
        }
      }
    }
  }

  override val localDetectedFeed: List<LocalFeedItem> get() = myDetectedItems

  override val localInstalledFeed: List<LocalFeedItem> get() = myLocalItems

  override val localInstallingItems: List<LocalFeedItem> get() {
    // Drops installing entries whose directory already appears among installed items, so a
    // finished build is not listed twice; each remaining entry points at the build directory
    // inside its channel directory.
    return myInstallingItems.filter { !myLocalItems.any { localItem -> localItem.channel.channelDirectory == it.key.channelDirectory } }
      .map {
        val file = (it.key.channelDirectory / it.value.build)
        LocalFeedItem.localApplication(it.value, file.absolutePath,
                               file.absolutePath, it.key)
      }.toList()
  }

  override fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): LocalChannel {
    // The detected flag and ids from the first call for a directory win; later calls with other
    // values get the cached channel.
    return myLocalChannels.computeIfAbsent(dir) { LocalChannel(detected, dir, applicationId, channelId, false) }
  }

  /**
   * Creates the install directory if needed, runs the installer action, then reloads the item from
   * disk; it returns the new item with any patch details.
   */
  suspend fun install(installItem: InstallItem,
                                  channel: LocalChannel,
                      progress: ActionProgress,
                      activationHandlers: List<ApplicationHandler>): Pair<LocalFeedItem, PatchOutcome?> {
    val newItem = installItem.remoteItem
    val installDir = localFeed.getInstallDir(channel.channelId, newItem)
    if (installDir.exists().not()) {
      Logger.info(strings[25] + installDir)
      installDir.mkdirs()
    }
    val feedItemFile = LocalFeedItem.getFeedItemFile(installDir)

    val action: ApplicationInstallerAction = ApplicationInstallerAction(
      newItem,
      installItem.patches,
      installDir,
      feedItemFile,
      progress,
      downloadManager,
        accountManager,
      activationHandlers
    )
    val installOutcome = action.start()
    if (installOutcome.details == InstallOutcome.FAILED)
      // errorResult does not return normally, which lets localItem be definitely assigned below; a
      // failed install ends here.
      errorResult(installOutcome.errorString)
    val localItem: LocalFeedItem
    try {
      localItem = localFeed.refreshItem(channel, installDir, newItem)
    } catch(e: Throwable) {
      errorResult(strings[3] + e.message, e)
    }
    return localItem to installOutcome.patchDetails
  }

  suspend fun uninstall(item: LocalFeedItem, progress: ActionProgress) {
    Logger.info(strings[27] + item)
    ApplicationUninstallAction(item, progress).start()
  }

  /**
   * beforeRemove defaults to a no-op and is passed to the action unchanged.
   */
  suspend fun removeBuild(item: LocalFeedItem, progress: ActionProgress, beforeRemove: suspend () -> Unit = {}) {
    Logger.info(strings[12] + item)
    ApplicationRemoveBuildAction(item, beforeRemove, progress).start()
  }

  suspend fun cleanUp(items: List<LocalFeedItem>,
                      progress: ActionProgress,
                      latestDirs: List<File>,
                      beforeRemove: suspend (LocalFeedItem) -> Unit) {
    ApplicationCleanUpAction(items,latestDirs,beforeRemove, progress).start()
  }

  fun run(item: LocalFeedItem): ApplicationRunAction {
    return ApplicationRunAction(item, appSettings)
  }

  /**
   * Installed and detected items merged into one list, re-sorted by version.
   */
  fun getLocalFeed(): List<RemoteFeedItem> = (localInstalledFeed + localDetectedFeed).map { it.feedItem }.sortedWith(RemoteFeedItem.compareByVersion)

  val onLocalFeedUpdated: Slot<Unit> get() = emitOnLocalFeedUpdated.slot

  /**
   * Refreshes installed items first, then detected ones; each list that changed raises the signal
   * separately, so one call can emit twice.
   */
  suspend fun updateLocalFeed() {
    var localUpdated = false
    Logger.debug(strings[31])
    try {
      val list: List<LocalFeedItem> = localFeed.fetchLocalItems(this).sortedWith(LocalFeedItem.compareByVersion)
      // Skips the assignment and signal when the freshly sorted list matches the current one.
      if (!myLocalItems.deepEquals(list)) {
        myLocalItems = list
        localUpdated = true
      }
    }
    catch (t: Throwable) {
      // A failed fetch clears the list and counts as a change, so listeners see an empty installed
      // feed.
      myLocalItems = listOf()
      localUpdated = true
      Logger.error(t, strings[17])
    }
    if (localUpdated) {
      Logger.info(strings[32])
      emitOnLocalFeedUpdated()
    }
    else {
      Logger.debug(strings[22])
    }

    // Released only while still held; the caught IllegalStateException covers a concurrent call
    // releasing it first.
    if (myFirstDetectionLock.availablePermits == 0) {
      try {
        myFirstDetectionLock.release()
      } catch (e: IllegalStateException) {
      }
    }
    var detectedUpdated = false
    try {
      // Keep only detected items that have no feed item file and, on macOS, no matching entry beside their application directory
      val filteredDetectedItems = detectedFeed.detectedItems(this).filter { item ->
        val applicationDirExists = item.getFeedItemFile().exists() || run {
          // The extra sibling-entry check runs on macOS only; elsewhere only the feed item file
          // decides.
          if (OS.isMac()) {
            val applicationDirParent = item.applicationDir.parentFile
            (applicationDirParent / strings[8]).exists()
          }
          else {
            false
          }
        }

        applicationDirExists.not()
      }
      val list = filteredDetectedItems.sortedWith(LocalFeedItem.compareByVersion)
      if (!myDetectedItems.deepEquals(list)) {
        myDetectedItems = list
        detectedUpdated = true
      }
    }
    catch (t: Throwable) {
      // As with installed items, a failure empties the detected list and is reported as a change.
      myDetectedItems = listOf()
      detectedUpdated = true
      Logger.error(t, strings[6])
    }
    if (detectedUpdated) {
      Logger.info(strings[4])
      emitOnLocalFeedUpdated()
    }
    else {
      Logger.debug(strings[28])
    }
  }

  /**
   * Tries channel ids formed from a fixed prefix plus 0 through 64, skipping any already installed
   * or being installed for the same application type. For example, with suffixes 0 and 1 taken,
   * attempt 2 is chosen.
   */
  suspend fun allocNewChannel(item: InstallItem, progress: ActionProgress): LocalChannel {
    val applicationId = item.remoteItem.applicationType
    val existingChannels = localInstalledFeed.filter { it.feedItem.applicationType == applicationId }.map { it.channelId }.toSet()

    @Suppress("ControlFlowWithEmptyBody")
    for (attempt in 0..64) {
      val nextChannelId = "${strings[18]}$attempt"
      if (!existingChannels.contains(nextChannelId) &&
          !myInstallingItems.keys.any { it.applicationType == item.remoteItem.applicationType && it.channelId == nextChannelId}) {
        val channelDir = localFeed.getChannelDir(applicationId, nextChannelId)
        channelDir.mkdirs()
        val newChannel = LocalChannel(false, channelDir, applicationId, nextChannelId, installing = true)


        myInstallingItems[newChannel] = item.remoteItem
        // Runs detached from the caller; once progress finishes the channel stops counting as
        // installing and listeners are notified again.
        GlobalScope.launch {
          progress.awaitFinish()
          myInstallingItems.remove(newChannel)
          emitOnLocalFeedUpdated()
        }

        // Emitted straight away so the new installing entry shows up before any download starts.
        emitOnLocalFeedUpdated()
        // Clears leftover contents the reused directory may still hold.
        cleanupOldChannel(newChannel)
        return newChannel
      }
    }
    // Reached only after all 65 candidate ids are taken.
    Logger.error(strings[29] + item.toDebugString() + strings[14] + existingChannels)
    throw Exception(strings[34])
  }

  /**
   * Suspends until the first local feed update is finished
   */
  suspend fun awaitInitialDetection() {
    // Acquires and immediately returns the permit, so it never holds it past the wait.
    myFirstDetectionLock.withPermit { }
  }

  override fun isInstalling(channel: LocalChannel): Boolean {
    // Matches by directory rather than by instance, so a separately built channel for the same
    // path also counts.
    return myInstallingItems.keys.any { it.channelDirectory == channel.channelDirectory }
  }
}
