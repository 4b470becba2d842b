package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger
import kotlinx.coroutines.flow.update

class ApplicationManagerImpl(
  context: LocalContext
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  /**
   * Declared before locals, which reads it through the lambda, so it is set before locals can ask
   * for it.
   */
  private val filter = ApplicationFilter(context)
  private val locals = LocalApplications(context) { filter }
  private val notifications = context.notifications
  private val settings: ChannelSettingsManager = context.channelSettings
  private val settingsManager: SettingsManagerImpl = context.settingsManager
  private val localApplicationsActiveHandler = LocalApplicationsActiveHandler(context, locals)
  private val statisticsManager: StatisticsManagerImpl = context.statisticsManager

  /**
   * Returns null when installing fails or is canceled.
   */
  suspend fun doUpdateLocalApplication(
    installItem: InstallItem,
    progress: ActionProgress,
    oldBuild: String,
    isUpdateAll: Boolean = false
  ): LocalFeedItem? {
    return try {
      statisticsManager.event_UpdateLocalTool(
        strings[49],
        progress.idForFUS(),
        installItem.remoteItem.applicationType,
        oldBuild,
        installItem.remoteItem.build,
        isUpdateAll
      )
      doInstallItem(
        installItem,
        progress
      ).apply {
        // This local filter shadows the class field and is built from the installed item's feed
        // item.
        val filter = LocalApplicationsFilter.fromFeedItem(feedItem)
        // A failure while storing the channel settings is only logged; the installed item is still returned
        try {
          settings.updateSettings(channel) { channelSettings ->
            updateLocalApplicationSettings(channelSettings, filter)
          }
          statisticsManager.event_UpdateLocalTool(
            strings[234],
            progress.idForFUS(),
            installItem.remoteItem.applicationType,
            oldBuild,
            installItem.remoteItem.build,
            isUpdateAll,
            strings[236]
          )
        } catch (e: Throwable) {
          Logger.error(e, strings[120])
        }
      }
    } catch (e: Throwable) {
      Logger.error(e, strings[216])
      // A canceled update records a separate outcome and shows no error message.
      if (progress.state.value.isCanceled) {
        statisticsManager.event_UpdateLocalTool(
          strings[234],
          progress.idForFUS(),
          installItem.remoteItem.applicationType,
          oldBuild,
          installItem.remoteItem.build,
          isUpdateAll,
          strings[206]
        )
      } else {
        statisticsManager.event_UpdateLocalTool(
          strings[234],
          progress.idForFUS(),
          installItem.remoteItem.applicationType,
          oldBuild,
          installItem.remoteItem.build,
          isUpdateAll,
          strings[140]
        )
        notifications.showErrorMessage(e.message!!)
      }
      null
    } finally {
      // Runs after success, failure or cancel, so the local feed always reflects what is
      // installed.
      locals.updateLocalFeed()
    }
  }

  private suspend fun doUninstallApplication(
    local: ApplicationManagerModelLocalEntry,
    progress: ActionProgress,
    updateFromSupersededBuild: Boolean
  ) {
    val app = local.localItem
    // The pre-uninstall step runs before handlers hear that uninstall started.
    applyBeforeUninstallStep(app, progress)
    notifyApplication { handler -> handler.onUninstallStarted(app) }
    try {
      runUninstallAction(app, progress)
    } catch (e: Throwable) {
      Logger.warn(e, "${strings[60]}${local.rootItem.presentableFullNameAndVersion} ${e.message}")
      // When replacing a superseded build, neither the failure nor the success event is recorded.
      if (!updateFromSupersededBuild) {
        statisticsManager.event_UninstallTool(
          local.applicationType,
          local.rootItem.build,
          strings[178],
          local.isDetected()
        )
      }
      notifications.showErrorMessage(e.message ?: i18n.tr(strings[196], local.rootItem.presentableFullNameAndVersion))
      errorResult(e.message ?: "${strings[60]}${local.rootItem.presentableFullNameAndVersion}")
    }
    // The lambda can run more than once if settings change concurrently, so it must stay free of
    // side effects. The entry is matched by application type and channel, and is removed from the
    // manual ordering for detected apps and from the local ordering otherwise.
    settingsManager.settings.update { oldSettings ->
      val toUninstallId = ApplicationIdAndChannel(local.applicationType, local.channelId)
      if (local.isDetected()) {
        oldSettings.copy(
          ordering = oldSettings.ordering.copy(
            manual = oldSettings.ordering.manual.filter {
              it != toUninstallId
            }
          )
        )
      } else {
        oldSettings.copy(
          ordering = oldSettings.ordering.copy(
            local = oldSettings.ordering.local.filter {
              it != toUninstallId
            }
          )
        )
      }
    }
    if (!updateFromSupersededBuild) {
      statisticsManager.event_UninstallTool(
        local.applicationType,
        local.rootItem.build,
        strings[176],
        local.isDetected()
      )
    }
    notifyApplication { handler -> handler.onUninstallFinished(app) }
    localApplicationsActiveHandler.onAppRemoved(app)
  }

  companion object {
    // String table shared by the members of this class
    private lateinit var strings: Array<String>
  }
}
