package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import com.jetbrains.toolbox.datamodel.AdditionalStepSettings
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField.*
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  internal lateinit var locals: LocalApplications
  private lateinit var settings: ChannelSettingsManager
  private lateinit var activationHandlers: List<ApplicationHandler>
  private suspend fun applyPostInstallStep(item: LocalFeedItem, progress: ActionProgress) {
    // Without channel settings the map is empty, so every step keeps its own enabled flag.
    val settings = this.settings.loadChannelSettings(item.channel)?.afterInstallStepSettings ?: emptyMap()
    val postInstallSteps = item.feedItem.postInstallSteps
    applyAdditionalInstallSteps(InstallStage.Install, postInstallSteps, settings, progress, item)
  }

  private suspend fun applyBeforeUninstallStep(item: LocalFeedItem, progress: ActionProgress) {
    val settings = this.settings.loadChannelSettings(item.channel)?.beforeUninstallStepSettings ?: emptyMap()
    val beforeUninstallSteps = item.feedItem.beforeUninstallSteps
    applyAdditionalInstallSteps(InstallStage.Uninstall, beforeUninstallSteps, settings, progress, item)
  }

  private suspend fun applyAdditionalInstallSteps(
    stage: InstallStage,
    steps: List<AdditionalInstallStep>,
    stepsSettings: Map<String, AdditionalStepSettings>,
    progress: ActionProgress,
    item: LocalFeedItem
  ) {
    steps.forEach {
      var currentInstallStep = it

      val stepSettings = stepsSettings[it.id]

      // Only steps named in the settings can be skipped; a null entry falls back to the step's own flag
      if (stepsSettings.containsKey(it.id) && !(stepSettings?.enabled ?: it.enabled)) {
        Logger.info("$stage${strings[132]}${it.id}${strings[173]}${if (it.enabled) strings[103] else strings[40]}")
        return@forEach
      }

      if (it.progress.visible) {
        progress.update(it.progress.message, false)
      }

      // Each step gets its own temp directory, also substituted into command arguments.
      val tempDir = Files.createTempDirectory(strings[217]).toFile()
      // Fixed-width fields (yyyyMMdd-HHmmss) keep dump folder names sorting in time order.
      val currentDate = DateTimeFormatterBuilder()
        .appendLiteral("${strings[111]}${progress.idForFUS()}-")
        .appendValue(YEAR, 4)
        .appendValue(MONTH_OF_YEAR, 2)
        .appendValue(DAY_OF_MONTH, 2)
        .appendLiteral('-')
        .appendValue(HOUR_OF_DAY, 2)
        .appendValue(MINUTE_OF_HOUR, 2)
        .appendValue(SECOND_OF_MINUTE, 2)
        .toFormatter().format(LocalDateTime.now())

      val dumpDir = logsDirectory / currentDate
      dumpDir.mkdirs()
      Logger.info("${strings[94]}$dumpDir${strings[68]}${it.id}")
      var proceed = true
      activationHandlers.forEach { h ->
        try {
          // Handlers run in a chain, each receiving the step returned by the one before, so order
          // in activationHandlers matters.
          currentInstallStep = h.processInstallStep(stage, item, currentInstallStep, tempDir, dumpDir)
        }
        catch (e: Throwable) {
          Logger.error("${strings[48]}${e.message}")
          proceed = false
          // A handler failure aborts everything only for a required step; otherwise the remaining
          // handlers still run and the step's commands are skipped.
          if (currentInstallStep.required) {
            throw e
          }
        }
      }

      // Cleanup hooks and temp deletion run even when the step is skipped or a required command
      // rethrows.
      try {
        if (!proceed) {
          Logger.warn("${strings[121]}${currentInstallStep.id}${strings[163]}")
          return@forEach
        }
        currentInstallStep.commands.forEach { c ->
          var currentCommand = c
          activationHandlers.forEach { h ->
            currentCommand = h.processInstallStepCommand(stage, item, currentInstallStep, currentCommand, tempDir, dumpDir)
          }
          try {
            val args : List<String> = currentCommand.getArguments(mapHomeAndTemp(tempDir.path))
            // An empty executable runs the application itself; a relative path is resolved against
            // the application directory.
            if(currentCommand.executable.isEmpty()) {
              locals.run(item).start(args, true, true, currentCommand.additionalEnvironmentVariables.toMutableMap())
            } else {
              Processes.executeProcessAndWait(File(currentCommand.executable).run { if(isAbsolute) this else  item.applicationDir.resolve(this) }, args, item.applicationDir, currentCommand.additionalEnvironmentVariables.toMutableMap())
            }
          } catch(e : Throwable) {
            Logger.info("${strings[207]}${currentInstallStep.id} ${e.message}")
            // A failing optional command is only logged, and the step's later commands still run.
            if(currentInstallStep.required)
              throw e
          } finally {
            // Per-command cleanup runs whether or not the command succeeded.
            activationHandlers.forEach { h -> h.cleanupInstallStepCommand(stage, item, currentInstallStep, currentCommand, tempDir, dumpDir) }
          }
        }
      } finally {
        activationHandlers.forEach { h -> h.cleanupInstallStep(stage, item, currentInstallStep, tempDir, dumpDir) }
        tempDir.deleteRecursively()
      }
    }
  }

  private fun mapHomeAndTemp(tempPath: String): Map<String, String> =
    mapOf(
      strings[91] to StandardPaths.home.absolutePath,
      strings[10] to tempPath
    )

  companion object {
    // Shared string table, indexed by position
    private lateinit var strings: Array<String>
  }
}
