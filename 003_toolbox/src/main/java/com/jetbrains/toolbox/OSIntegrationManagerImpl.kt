/*
 * Provides the shared desktop integration logic, with Windows, Linux and Mac subclasses supplying
 * install, uninstall, autorun and file opening. The companion picks the subclass for the current
 * OS and builds the message and argument tables that the instance methods index into.
 * performStartupTasks runs once at launch and chooses uninstall, install or the normal integration
 * pass from the command line. The remaining methods open URLs and files, find directories left by
 * older versions, relaunch the product after an update and use the system clipboard.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

abstract class OSIntegrationManagerImpl(
  protected val commandLine: CommandLine,
  private val logFile: File
) : OSIntegrationManager {
  /**
   * Thrown from inside ensureOSIntegration to end startup early; performStartupTasks catches it,
   * logs its message and returns true. It extends Throwable, so catch blocks written for Exception
   * let it pass.
   */
  class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)

  companion object {
    private val strings: Array<String> = decodeStringTable(
      arrayOf(Triple("", 2, 35), Triple("", 8, 106)),
      intArrayOf(4, 56, 117, 71, 7, 32, 46),
      0x2e
    )

    private val companionStrings: Array<String> = decodeStringTable(
      arrayOf(Triple("", 4, 75), Triple("", 34, 39)),
      intArrayOf(61, 104, 40, 57, 113, 101, 118),
      0x76
    )

    /**
     * Decodes a string table. Each segment is (data, length of the first chunk, key); every following
     * chunk is preceded by a char holding its length, and each chunk is XOR-ed with the key and [pattern].
     */
    private fun decodeStringTable(
      segments: Array<Triple<String, Int, Int>>,
      pattern: IntArray,
      singleCharMask: Int
    ): Array<String> {
      // Each segment's chunks are decoded in order and appended, so every table index is fixed by
      // the segment order and the chunk order.
      val result = ArrayList<String>()
      for ((data, firstLength, key) in segments) {
        // Only the first chunk's length comes from the triple; each later length is read from the
        // char just before that chunk.
        var length = firstLength
        var position = -1
        while (true) {
          position++
          val chars = data.substring(position, position + length).toCharArray()
          // A one-char chunk gets an extra XOR with singleCharMask before the keyed pass.
          if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
          for (index in chars.indices) {
            // The mask cycles through pattern by position; for key 35, index 0 uses 35 xor 4 = 39.
            chars[index] = (chars[index].code xor (key xor pattern[index % 7])).toChar()
          }
          result.add(String(chars).intern())
          position += length
          // Decoding stops once the cursor reaches the end of data, so data must end exactly on a
          // chunk boundary.
          if (position >= data.length) break
          length = data[position].code
        }
      }
      return result.toTypedArray()
    }

    /**
     * Windows is checked first, then Linux, then Mac; any other OS fails with an
     * IllegalStateException from error().
     */
    fun create(commandLine: CommandLine, logFile: File): OSIntegrationManagerImpl = when {
      OS.isWindows -> OSIntegrationManagerWindows(commandLine, logFile)
      OS.isLinux -> OSIntegrationManagerLinux(commandLine, logFile)
      OS.isMac -> OSIntegrationManagerMac(commandLine, logFile)
      else -> error(companionStrings[3])
    }

    /**
     * Returns false only when the executable can't be found. The process is started without
     * waiting, so a program that fails after launch still yields true, and exceptions from forking
     * propagate.
     */
    fun tryRunSystemExecutable(executable: String, vararg args: String): Boolean {
      val executableFile = StandardPaths.findExecutable(executable) ?: run {
        Logger.error(companionStrings[4] + executable)
        return false
      }

      Processes.forkProcessNoWait(executableFile, args.toList(), StandardPaths.applicationDir)
      return true
    }
  }

  /**
   * Lazy, so the AWT toolkit is only touched on the first clipboard access.
   */
  private val clipboard: Clipboard by lazy { Toolkit.getDefaultToolkit().systemClipboard }

  override fun editFile(filename: String) = openUrl(filename)

  override fun openEventLog(eventLogPath: String) = openPath(eventLogPath)

  open fun ensureOSIntegration(runOnStartup: Boolean) {
    // Snapshot builds and debug runs never change autorun.
    if (Build.isSNAPSHOT || commandLine.isDebug) return

    ensureAutorun(runOnStartup)
  }

  override fun openUrl(url: String) {
    // Candidates are tried in order and the first one found wins. An error is logged only if none
    // can be located.
    val executables = arrayOf(strings[1], strings[15], strings[27])
    for (executable in executables) {
      if (tryRunSystemExecutable(executable, url)) {
        return
      }
    }

    Logger.error(strings[48] + url)
  }

  abstract fun install(installTarget: String)
  abstract fun uninstall()
  abstract fun ensureAutorun(enabled: Boolean)
  abstract fun openFile(filename: String)
  abstract fun createActivationHandler(
    channelSettings: ChannelSettingsManagerBase,
    settingsManager: SettingsManager
  ): OSLinks

  override fun openLogFile() = catchAndLogException(strings[3]) {
    openFile(logFile.absolutePath)
  }

  override fun getOldPaths(patterns: List<String>): List<Pair<String, File>> {
    return patterns.flatMap { pattern ->
      fun processPattern(): Pair<File, Regex>? {
        // A non-empty pattern must end with its only trailing '*'. For "C:/apps/Foo*" the path is
        // "C:/apps/Foo", the matcher is "Foo" and the directory is "C:/apps".
        if (pattern.lastIndexOf('*') != pattern.length - 1) {
          Logger.debug(strings[34] + pattern)
          return null
        }

        val path = File(pattern.substring(0, pattern.length - 1)).toPath()
        val matcher = path.fileName?.toString() ?: run {
          Logger.debug(strings[20] + pattern + strings[8])
          return null
        }

        val directory = path.parent?.toString() ?: run {
          Logger.debug(strings[38] + pattern + strings[31])
          return null
        }

        return try {
          // The directory may contain environment variables. The regex's first capture group must
          // yield the version, because entries whose group 1 is missing are dropped.
          Pair(File(directory.expandEnvironmentVariables()), Regex(matcher + strings[29]))
        } catch (e: Exception) {
          Logger.debug(strings[38] + pattern, e)
          null
        }
      }

      val (parent, matchersPattern) = processPattern() ?: return@flatMap emptyList()
      // A missing, non-directory or unreadable parent, or a failed listing, contributes an empty
      // list rather than failing the whole call.
      if (parent.exists() && parent.isDirectory && parent.canRead()) {
        parent.listFiles()?.filter { it.isDirectory }?.mapNotNull { entry ->
          matchersPattern.matchEntire(entry.name)?.groups?.get(1)?.value?.let { version ->
            Pair(version, entry)
          }
        }
      } else {
        null
      } ?: emptyList()
    }
  }

  /**
   * Only direct subdirectories of home whose names match are returned, each rebuilt as a path
   * under home.
   */
  override fun getOldPaths(config: IntelliJConfiguration): List<File> =
    if (config.directory.isEmpty()) emptyList()
    else StandardPaths.home.listFiles { file ->
      file.isDirectory && file.name.matches(Regex(strings[0] + config.directory.replace("", strings[19])))
    }?.map { StandardPaths.home / it.name } ?: emptyList()

  /**
   * Return the existing paths to the "recent projects" file of older configurations.
   */
  override fun getOldConfigPaths(config: IntelliJConfiguration): List<String> {
    // Each old directory gets the same fixed two-level subpath plus the config's
    // recentProjectsFilename. Only files that exist are returned.
    val oldTrueVersions = getOldPaths(config).map {
      it / strings[60] / strings[18] / config.recentProjectsFilename
    }.map { it.absolutePath }

    return oldTrueVersions.filter { File(it).exists() }
  }

  /**
   * Returns false when the file is missing or openFile throws, logging the path if the exception
   * has no message.
   */
  override fun locateToolLogFile(logsDirectoryPath: File, logFileName: String): Boolean {
    val fullPathForLogFile = logsDirectoryPath / logFileName
    if (!fullPathForLogFile.exists()) return false
    return try {
      openFile(fullPathForLogFile.absolutePath)
      true
    } catch (e: Throwable) {
      Logger.error(e, e.message ?: (strings[41] + fullPathForLogFile.absolutePath))
      false
    }
  }

  override fun openPath(path: String) = catchAndLogException(strings[14]) {
    openFile(path.expandEnvironmentVariables())
  }

  fun performStartupTasks(settingsManager: SettingsManager): Boolean {
    if (commandLine.isUninstallMode) {
      Logger.info(strings[21])
      uninstall()
      openUrl(strings[39])
      return true
    }

    if (commandLine.isInstallMode) {
      // On Windows a positive pid makes install wait with no practical time limit until that
      // process exits.
      if (commandLine.waitForPid > 0L && OS.isWindows) {
        Logger.info(strings[23])
        Processes.waitForPid(Pid(commandLine.waitForPid), Long.MAX_VALUE, false)
      }

      val installTarget = commandLine.installTarget
      Logger.info(strings[40] + installTarget + strings[16])
      // An install failure is not rethrown: automatic installation is switched off atomically in
      // the settings flow and the method still returns true.
      try {
        install(installTarget)
      } catch (e: Throwable) {
        Logger.error(strings[11] + e.message)
        settingsManager.settings.update { settings ->
          settings.copy(update = settings.update.copy(installAutomatically = false))
        }
      }

      return true
    }

    // Only the early-exit throwable is caught here; any other failure propagates to the caller.
    try {
      ensureOSIntegration(settingsManager.settings.value.autostart)
    } catch (e: ExitAfterStartupTaskPerformedException) {
      Logger.info(e.message)
      return true
    }

    // With no install or uninstall flag and no early exit, the result depends only on the command
    // line's integration flag.
    return commandLine.isIntegrateIntoSystem
  }

  fun onSettingsChange(settingsManager: SettingsManager) {
    ensureAutorun(settingsManager.settings.value.autostart)
  }

  /**
   * Cleanup comes first: failures deleting the two log files are logged as a warning, and failures
   * deleting the two data directories are ignored.
   */
  fun runProduct(bin: File, isUpdated: Boolean): Boolean {
    try {
      logsDirectory.div(strings[58]).delete()
      logsDirectory.div(strings[30]).delete()
    } catch (e: Throwable) {
      Logger.warn(e, strings[25])
    }
    try {
      StandardPaths.appLocalDataLocationFile.div(strings[59]).deleteRecursively()
      StandardPaths.appLocalDataLocationFile.div(strings[49]).deleteRecursively()
    } catch (e: Throwable) {
    }

    // The new product is launched from bin under the same executable name as the running
    // application.
    val exec = bin / OS.applicationExecutable.name
    Logger.info(strings[5] + exec)

    // The current PID and an update marker are always passed, and the minimize and debug flags are
    // forwarded when set.
    val args = mutableListOf(strings[7], OS.PID.toString(), if (isUpdated) strings[32] else strings[12])
    if (commandLine.isMinimize) args.add(strings[10])
    if (commandLine.isDebug) args.add(strings[42])

    try {
      Processes.forkProcessNoWait(exec, args, bin, runAs = Processes.RunAsMode.RunAsUser)
    } catch (e: Throwable) {
      errorResult(strings[24] + strings[36] + e.message, e)
    }

    Logger.info(strings[33] + exec)

    return true
  }

  /**
   * Throws if the clipboard holds no string-compatible content.
   */
  override val fromClipboard: String get() =
    clipboard.getData(DataFlavor.stringFlavor) as String

  override fun setToClipboard(text: String) {
    val stringSelection = StringSelection(text)
    // The selection also acts as its own clipboard owner.
    clipboard.setContents(stringSelection, stringSelection)
  }
}
