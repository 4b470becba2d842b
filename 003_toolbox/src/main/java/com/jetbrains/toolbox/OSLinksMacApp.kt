/*
 * Builds and maintains small macOS helper app bundles in targetDir, one for each installed tool,
 * and removes them again. The inherited install, change, refresh and uninstall hooks lead to
 * createLinkApp or removeLinkApp. createLinkApp assembles a bundle in a fresh temp directory from
 * a resource bundle, patches its plist with the target's icon, location and version, deletes any
 * earlier helper and then runs a process that takes the temp bundle and the helper path. All
 * paths, arguments and log text come from string tables decoded once, in the companion and in
 * RemovalStrings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import java.io.File
import kotlin.io.copyTo
import kotlin.io.createTempDir
import kotlin.text.Regex
import org.tinylog.kotlin.Logger

/**
 * targetDir is where every helper bundle lives; settingsManager is read again at each event, so a
 * changed restart setting applies to the next rebuild.
 */
class OSLinksMacApp(private val targetDir: File, channelSettings: ChannelSettingsManagerBase, private val settingsManager: SettingsManager) : OSLinks(channelSettings) {
  companion object {
    /**
     * Decoded once when the companion initializes; each encodedStrings[n] below indexes this
     * table.
     */
    private val encodedStrings = decodeStrings()

    /**
     * Runs the program at RemovalStrings entry 1 with entry 0 and the file's absolute path as
     * arguments. The result is true whenever that call returns, and false when it throws anything.
     */
    fun removeFileOrDir(file: File): Boolean {
      try {
        Processes.executeProcessAndWait(File(RemovalStrings.encodedStrings[1]), listOf(RemovalStrings.encodedStrings[0], file.absolutePath))
        return true
      }
      catch (e: Throwable) {
        //ignore
      }
      return false
    }

    // the table is stored in two encoded parts, the first decoded with key 107, the second with key 58
    private fun decodeStrings(): Array<String> {
      // Sixty-four slots, filled in order through i across both parts.
      val strings = Array(64) { "" }

      var i = 0
      var j = -1
      var encodedString = ""
      var charsCount: Int = encodedString.length
      // Each chunk's length is given by the char that follows the previous chunk. For example, j
      // becomes 0, the chunk is substring(0, 25), j moves to 25, and the char at 25 sets the next
      // length, read from j = 26.
      var offset = 25
      var key = 107
      var secondPart = false

      while (true) {
        j++
        val substring = encodedString.substring(j, j + offset)
        strings[i++] = decodeString(key = key, value = toXorChars(substring))
        j += offset

        if (j < charsCount) {
          offset = encodedString[j].toInt()
          continue
        }
        // The end of the second part stops the loop. The end of the first part resets j, switches
        // the key to 58 and sets the first chunk length to 2.
        if (secondPart)
          break

        encodedString = ""
        charsCount = encodedString.length
        offset = 2
        j = -1
        key = 58
        secondPart = true
      }

      return strings
    }

    /**
     * A one-char chunk gets an extra XOR with 0x78 before the position masks.
     */
    private fun toXorChars(value: String): CharArray {
      val toCharArray = value.toCharArray()
      if (toCharArray.size < 2)
        toCharArray[0] = toCharArray[0].toInt().xor(0x78).toChar()
      return toCharArray
    }

    private fun decodeString(key: Int, value: CharArray): String {
      // XOR every char with the key and a position dependent mask
      for (k in value.indices) {
        val c = value[k]
        // With key 107, position 0 uses mask 107 xor 34 = 73; under key 58 the same position uses
        // 24. The masks repeat every seven chars.
        val removeMask = key xor when (k % 7) {
          0    -> 34
          1    -> 107
          2    -> 114
          3    -> 24
          4    -> 39
          5    -> 25
          else -> 120
        }
        value[k] = c.toInt().xor(removeMask).toChar()
      }

      // convert to a string and intern it immediately
      return String(value).intern()
    }
  }

  /**
   * Deletes plain files in targetDir whose names end with entry 30 and keeps directories. Any
   * failure is logged and construction still completes.
   */
  init {
    Logger.debug(encodedStrings[17] + targetDir)
    try {
      // listFiles returns null when targetDir is missing or unreadable, so the loop then runs over
      // an empty array.
      val files = targetDir.listFiles { parent, pathname -> pathname.endsWith(encodedStrings[30]) && (parent.isFile || parent.isDirectory) } ?: emptyArray()
      for (file in files) {
        if (file.isFile) {
          removeFileOrDir(file)
        }
      }
    }
    catch (e: Throwable) {
      Logger.error(e)
    }
  }

  override val name: String
    get() {
      return encodedStrings[26]
    }

  /**
   * Install and change share one rebuild and differ only in their hook.
   */
  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
    createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
  }

  /**
   * Only uninstall deletes the helper; removal leaves it in place.
   */
  override suspend fun onApplicationRemoved(item: LocalFeedItem) = Unit

  override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    removeLinkApp(item)
  }

  /**
   * The helper is rebuilt when the stored path differs from the freshly computed one, for example
   * after a custom name changes, and also when the paths match but the bundle is gone. On a
   * mismatch the old path is deleted first.
   */
  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    val storedItemHelperPath = retrieveItemHelperPath(item)
    val currentItemHelperPath = getItemHelperPathImpl(item, getItemLinkName(item))

    if (storedItemHelperPath != currentItemHelperPath) {
      Logger.info(encodedStrings[44] + storedItemHelperPath + encodedStrings[52] + currentItemHelperPath)
      removeFileOrDir(File(storedItemHelperPath))
    }

    if (!File(storedItemHelperPath).exists() || storedItemHelperPath != currentItemHelperPath) {
      createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
    }
  }

  /**
   * A sanitized custom name wins when it is non-empty. Otherwise the channel matching entry 8 gets
   * the bare name, and any other channel gets the name, a space and the quality name.
   */
  override fun getItemLinkName(item: LocalFeedItem): String {
    val customName = replaceRestrictedCharsAndTruncate(getCustomName(item))
    val shortName = item.feedItem.run { presentableFullName }
    return if (customName.isNotEmpty()) customName
    else if (item.channelId == encodedStrings[8]) shortName
    else "$shortName ${item.feedItem.quality.name}"
  }

  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    return (targetDir / (baseName + encodedStrings[56])).absolutePath
  }

  private fun createLinkApp(item: LocalFeedItem, restartDock: Boolean) {
    // Read before the checks because the icon step below uses it.
    val managerImpls = ApplicationHandler.getManagerImpls()

    if (!OS.isMac()) {
      Logger.debug(encodedStrings[33])
      return
    }
    // Only Dmg and Zip packages get a helper; every other type returns after a debug log.
    if (item.feedItem.`package`.type != ApplicationPackageType.Dmg && item.feedItem.`package`.type != ApplicationPackageType.Zip) {
      Logger.debug(encodedStrings[27])
      return
    }
    val itemInstallDir = item.installDir

    // installDir must hold exactly one entry ending with entry 56, which becomes the target.
    val apps = File(itemInstallDir).listFiles { parent, name -> name.endsWith(encodedStrings[56]) && parent.isDirectory } ?: emptyArray()

    if (apps.size != 1) {
      Logger.debug(
        encodedStrings[37] + apps.joinToString(separator = encodedStrings[62]) + encodedStrings[21] + itemInstallDir)
      errorResult(encodedStrings[60] + "$itemInstallDir")
    }

    val target = apps[0]

    if (!targetDir.exists() && !targetDir.mkdirs()) {
      errorResult(encodedStrings[47] + targetDir)
    }
    // The returned path is both the destination of the new helper and the path deleted before it.
    val applicationHelperFile = storeItemHelperPath(item)

    Logger.debug(encodedStrings[46] + target)
    Logger.debug(encodedStrings[19] + applicationHelperFile)

    // Building in a new temp directory leaves the live helper untouched until the final steps.
    val tempDir = kotlin.io.path.createTempDirectory().toFile()
    val tempApp = File(tempDir.path) / encodedStrings[57]
    // This display name falls back to the feed's name and version when the custom name is empty
    // after sanitizing.
    val presentableFullNameAndVersion = replaceRestrictedCharsAndTruncate(getCustomName(item)).ifEmpty {
      item.feedItem.presentableFullNameAndVersion
    }

    val resourceAppPath = StandardPaths.getApplicationDir() / encodedStrings[7] / encodedStrings[49]
    if (!resourceAppPath.isDirectory) {
      errorResult(encodedStrings[5] + resourceAppPath.absolutePath)
    }

    val copyError = encodedStrings[48] + presentableFullNameAndVersion + encodedStrings[31]
    try {
      Processes.executeProcessAndWait(
        File(encodedStrings[6]),
        listOf(
          encodedStrings[22],
          resourceAppPath.absolutePath,
          tempApp.absolutePath,
        )
      )
    }
    catch (e: Throwable) {
      errorResult(copyError + encodedStrings[59] + e.message, e)
    }

    // Not wrapped in try, so an exception here leaves createLinkApp uncaught.
    Processes.executeProcessAndWait(
      File(encodedStrings[39]),
      listOf(
        encodedStrings[20],
        tempApp.toString() + encodedStrings[35],
      )
    )

    val tempAppSubDir = tempApp / encodedStrings[63]
    tempAppSubDir.mkdirs()

    // The target's plist supplies the icon path and target location used below.
    val info = PlistHelper.readPlist(target)
    val icnsFile = tempApp / encodedStrings[51]
    // Any icon left over from the resource bundle is deleted so that the copy below replaces it.
    if (icnsFile.exists()) {
      icnsFile.delete()
    }

    val sourceIcns = File(info.iconFilePath)
    //we don't fail the link if we can't copy over the icon
    run {
      if (!sourceIcns.isFile) {
        Logger.error(encodedStrings[58] + info.iconFilePath)
        if (managerImpls == null) {
          return@run
        }
      }
      try {
        sourceIcns.copyTo(icnsFile, true)
      }
      catch (e: Throwable) {
        Logger.error(encodedStrings[32] + info.iconFilePath + encodedStrings[50] + icnsFile)
      }
    }

    // Every match of the entry 2 pattern is stripped from the name and entry 12 is prefixed.
    val prefixedName =
      encodedStrings[12] + Regex(encodedStrings[2]).replace(item.feedItem.presentableFullNameAndVersion, "")

    val pListUpdate = PlistHelper.PListUpdate(
      presentableFullNameAndVersion,
      prefixedName,
      item.feedItem.version,
      File(info.targetLocation).canonicalPath,
      encodedStrings[23]
    )

    Logger.info(encodedStrings[1] + pListUpdate.targetLocation + encodedStrings[43] + pListUpdate.iconFilePath)

    PlistHelper.patchPlist(tempApp, pListUpdate)

    //the existing link is removed first
    if (File(applicationHelperFile).exists() && !removeFileOrDir(File(applicationHelperFile))) {
      Logger.error(encodedStrings[54] + applicationHelperFile)
    }

    val linkError = encodedStrings[13] + applicationHelperFile + encodedStrings[28] + target
    try {
      Processes.executeProcessAndWait(
        File(encodedStrings[10]),
        listOf(
          tempApp.canonicalPath,
          applicationHelperFile
        )
      )
    }
    catch (ex: Throwable) {
      errorResult(linkError + encodedStrings[59] + ex.message, ex)
    }

    // The restart runs only when the native call reports true and restartDock is set. If entry 53
    // cannot be found on the path, the fixed file from entry 42 is used, and any failure of the
    // restart is only logged.
    if (NativeInteropMacOs.updateDockedAppPathMac(item.channel.channelDirectory.absolutePath, item.applicationDir.absolutePath) && restartDock) {
      Logger.info(encodedStrings[9] + item.channel.channelDirectory)
      val cmd = StandardPaths.findExecutable(encodedStrings[53]) ?: File(encodedStrings[42])
      try {
        Processes.executeProcessAndWait(cmd, listOf(encodedStrings[29]))
      }
      catch (e: Throwable) {
        Logger.error(encodedStrings[15] + e.message)
      }
    }
  }

  /**
   * A helper that does not exist counts as done; one that exists but cannot be deleted is reported
   * through errorResult.
   */
  private fun removeLinkApp(item: LocalFeedItem) {
    val applicationPath = retrieveItemHelperPath(item)
    val app = File(applicationPath)
    Logger.debug(encodedStrings[40] + app)
    if (app.exists() && !removeFileOrDir(app)) {
      errorResult(encodedStrings[0] + app + encodedStrings[4])
    }
  }
}

/**
 * Supplies removeFileOrDir's program (index 1) and its first argument (index 0) from three slots
 * decoded with key 80.
 */
private object RemovalStrings {
  val encodedStrings = decodeStrings()

  private fun decodeStrings(): Array<String> {
    val strings = Array(3) { "" }

    var i = 0
    var j = -1
    var encodedString = ""
    var charsCount: Int = encodedString.length
    var offset = 3

    while (true) {
      j++
      val substring = encodedString.substring(j, j + offset)
      strings[i++] = decodeString(key = 80, value = toXorChars(substring))
      j += offset

      // There is a single part, so the loop ends as soon as j passes the end.
      if (j >= charsCount)
        break
      offset = encodedString[j].toInt()
    }

    return strings
  }

  private fun toXorChars(value: String): CharArray {
    val toCharArray = value.toCharArray()
    if (toCharArray.size < 2)
      // Here one-char chunks are XORed with 0x61 instead of 0x78.
      toCharArray[0] = toCharArray[0].toInt().xor(0x61).toChar()
    return toCharArray
  }

  private fun decodeString(key: Int, value: CharArray): String {
    // XOR every char with the key and a position dependent mask
    for (k in value.indices) {
      val c = value[k]
      val removeMask = key xor when (k % 7) {
        0    -> 30
        1    -> 121
        2    -> 70
        3    -> 71
        4    -> 65
        5    -> 1
        else -> 97
      }
      value[k] = c.toInt().xor(removeMask).toChar()
    }

    // convert to a string and intern it immediately
    return String(value).intern()
  }
}
