/*
 * Implements the macOS side of the OS integration layer. It installs the app into a target
 * directory by running external commands and toggles a start-at-login file under the user's home.
 * It also opens files, URLs, proxy settings and event logs through system executables or a script
 * runner. Every literal path, argument and message comes from the companion's strings table, which
 * decodeStrings fills once, 75 slots from two packed segments, through decodeSegment, toChars and
 * xorDecode. In install, canRun, set by the write probe, decides whether the copy steps run and
 * which flag the script forked at the end receives.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File
import java.io.FileFilter
import org.tinylog.kotlin.Logger

class OSIntegrationManagerMac(commandLine: CommandLine, logFile: File) : OSIntegrationManagerImpl(commandLine, logFile) {
  override fun install(installTarget: String) {
    val appDir = StandardPaths.applicationDir
    var canRun = true

    // quick check to see if we can write to the install target
    val testFile = File(installTarget).div(strings[45])
    try {
      testFile.writeText(strings[14])
    }
    catch (e: Throwable) {
      Logger.error(strings[4] + testFile)
      canRun = false
    }
    testFile.delete()

    Logger.debug(strings[43] + appDir + strings[34] + installTarget)

    if (canRun) {
      try {
        Logger.info(strings[18] + installTarget)
        // Each external step has its own try, so a failure is logged and passed to errorResult
        // without skipping the later steps. The step at 53 only warns, and failures while removing
        // the legacy directory are logged at debug level.
        Processes.executeProcessAndWait(File(strings[41]), listOf(strings[42], installTarget))
      }
      catch (t: Throwable) {
        Logger.error(strings[5] + installTarget + " " + t.message)
        errorResult("")
      }

      try {
        val oldPathCanonical = appDir.absolutePath

        Logger.info(strings[64] + oldPathCanonical + strings[15] + installTarget)

        Processes.executeProcessAndWait(File(strings[13]),
                                        listOf(strings[46],
                                               appDir.absolutePath,
                                               installTarget))
      }
      catch (t: Throwable) {
        Logger.error(strings[32] + appDir + strings[15] + installTarget + t.message)
        errorResult("")
      }

      try {
        Processes.executeProcessAndWait(File(strings[67]),
                                        listOf(strings[35],
                                               strings[55],
                                               installTarget))
      }
      catch (t: Throwable) {
        Logger.warn(strings[53] + installTarget + strings[36] + t.message)
      }

      try {
        val legacyLauncherDir = File(installTarget).div(strings[9])
        if (legacyLauncherDir.exists()) {
          // File.delete removes only a file or an empty directory, and its boolean result is
          // ignored here.
          legacyLauncherDir.delete()
        }
      }
      catch (t: Throwable) {
        Logger.debug(t)
      }
    }

    try {
      // When findExecutable returns null, a fixed path is used instead. This launch runs even when
      // canRun is false.
      val launcher = StandardPaths.findExecutable(strings[62]) ?: File(strings[61])
      Processes.forkProcessNoWait(launcher, listOf(installTarget))
    }
    catch (e: Throwable) {
      Logger.error(strings[56] + e.message)
    }

    // The first argument differs by canRun and is followed by a fixed argument and the current
    // process id. Minimize and debug flags are appended afterwards.
    val arguments = mutableListOf(
      if (canRun) strings[47]
      else strings[27],
      strings[17],
      OS.PID.toString()
    )
    if (commandLine.isMinimize) arguments.add(strings[54])
    if (commandLine.isDebug) arguments.add(strings[30])

    try {
      val pathToCallingScript = File(installTarget).div(strings[12])
        .div(strings[2])
        .div(strings[57])
      Processes.forkProcessNoWait(pathToCallingScript, arguments)
    }
    catch (e: Throwable) {
      Logger.error(strings[39])
      errorResult("")
    }

    if (!canRun) {
      errorResult(strings[58] + installTarget)
    }
  }

  override fun uninstall() {
    ensureAutorun(false)
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // Snapshot builds and debug runs leave autorun untouched. ensureAutorun also returns early for
    // snapshot builds, so uninstall does nothing there.
    if (Build.isSNAPSHOT || commandLine.isDebug) {
      return
    }

    ensureAutorun(runOnStartup)
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) return
    val autorunDir = StandardPaths.home.div(strings[51]).div(strings[28])
    val autorunFile = autorunDir.div(strings[50])
    if (enabled) {
      autorunDir.mkdirs()
      Logger.info(strings[71] + autorunFile)
      val shortcutFile = StandardPaths.applicationFile
      val tbLogsDirectory = logsDirectory.div(strings[72])
      val osaLogsDirectory = logsDirectory.div(strings[21])
      // Fixed text is interleaved with the application file and two log directories under
      // logsDirectory. writeText replaces any earlier content.
      val resourceText = strings[7] +
                         shortcutFile +
                         strings[19] +
                         tbLogsDirectory +
                         strings[52] +
                         osaLogsDirectory +
                         strings[60]

      autorunFile.writeText(resourceText)
    }
    else {
      Logger.info(strings[33] + autorunFile)
      autorunFile.delete()
    }
  }

  override fun openFile(filename: String) {
    // Backslashes are escaped before quotes, because the reverse order would double the
    // backslashes added for the quotes.
    runOsaScript(strings[68] + escapeAppleScriptString(filename) + "")
  }

  override fun editFile(filename: String) {
    tryRunSystemExecutable(strings[69], strings[63], filename)
  }

  override fun openUrl(url: String) {
    // Only a false result from tryRunSystemExecutable falls back to the parent implementation.
    if (tryRunSystemExecutable(strings[69], url)) return
    Logger.info(strings[59] + url + strings[70])
    super.openUrl(url)
  }

  override val fileManagerName get() = strings[73]

  override fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager): OSLinks =
    OSLinksMacApp((StandardPaths.home.div(strings[31])).div(strings[66]),
             channelSettings, settingsManager)


  override fun openSystemProxySettings() {
    runOsaScript(strings[11])
  }

  override fun openEventLog(eventLogPath: String) {
    val args = listOf(strings[48], eventLogPath)
    try {
      // The !! turns a missing executable into an exception, and the catch then opens the log path
      // instead.
      val eventViewer = StandardPaths.findExecutable(strings[74])!!
      Processes.forkProcessNoWait(eventViewer, args)
    }
    catch (t: Throwable) {
      Logger.error(strings[40] + eventLogPath + strings[16])
      openPath(eventLogPath)
    }
  }

  override fun getOldPaths(config: IntelliJConfiguration): List<File> {
    val directory = config.directory
    if (directory.isEmpty()) return emptyList()

    val matchesPath = FileFilter { file -> matchesOldPathDirectory(directory, file) }
    val configLocation = StandardPaths.configLocationFile
    // listFiles returns null when the location can't be listed, which yields an empty list. Each
    // match is rebuilt as configLocation.div(name).
    return configLocation.listFiles(matchesPath)?.map { configLocation.div(it.name) } ?: emptyList()
  }

  override fun getOldConfigPaths(config: IntelliJConfiguration): List<String> {
    // Each old directory maps to the absolute path of config.recentProjectsFilename inside a fixed
    // subdirectory.
    return getOldPaths(config).map { (it.div(strings[20]))
      .div(config.recentProjectsFilename).absolutePath }
  }

  private fun escapeAppleScriptString(value: String): String =
    value.replace("\\", "\\\\").replace("\"", "\\\"")

  private fun runOsaScript(script: String) {
    Processes.forkProcessNoWait(File(strings[24]),
                                listOf(strings[1], script))
  }

  companion object {
    // string table, decoded once from packed XOR-encoded segments
    private val strings: Array<String> = decodeStrings()

    private fun matchesOldPathDirectory(directory: String, file: File): Boolean {
      if (file.isDirectory) {
        // Only directories are tested, and the whole file name must match the regex.
        val regex = Regex(directory.replace("", strings[37]))
        if (regex.matches(file.name)) {
          return true
        }
      }
      return false
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // The cast is unchecked because any slot that neither segment fills would stay null.
      val result = arrayOfNulls<String>(75)
      var count = 0
      // The second segment starts at the index the first one returned and uses its own first
      // length and key.
      count = decodeSegment("", '\u0007'.code, 13, result, count)
      decodeSegment("", '\u0006'.code, 37, result, count)
      return result as Array<String>
    }

    // each entry is prefixed by its length; the first entry's length is given separately
    private fun decodeSegment(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var pos = -1
      var length = firstLength
      while (true) {
        // pos starts at -1, so this increment lands on 0 for the first entry and later steps over
        // each length char. For example, a first length of 7 reads chars 0 to 6, the char at 7
        // gives the next length, and the next entry starts at 8.
        pos++
        out[count++] = xorDecode(key, toChars(packed.substring(pos, pos + length)))
        pos += length
        // Returns the next free index, which decodeStrings passes on as the next segment's start.
        if (pos >= packed.length) return count
        length = packed[pos].code
      }
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        // A single-char entry gets an extra XOR with 0x1c before xorDecode runs.
        chars[0] = (chars[0].code xor 0x1c).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask is chosen by index mod 7. For example, index 8 gives 1 and mask 29, so with key
        // 13 the char is XORed with 13 xor 29 = 16.
        val mask = when (index % 7) {
          0 -> 82
          1 -> 29
          2 -> 27
          3 -> 13
          4 -> 15
          5 -> 17
          else -> 28
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // intern returns the pooled instance, so equal decoded strings share one object.
      return String(chars).intern()
    }
  }
}
