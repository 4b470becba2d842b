package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.manager.SnackbarManager
import java.io.File
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl internal constructor(
  private val modelHolder: ApplicationManagerModelHolderImpl,
  modelPersister: ApplicationManagerModelPersister,
  private val settings: ChannelSettingsManager,
  osIntegrationPaths: PathSelector,
  tcAnalytics: ToolboxAnalytics,
  private val notifications: Notifications,
  private val osLinks: OSLinks,
  private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
  private val settingsManager: SettingsManagerImpl,
  messageBus: MessageBus,
  private val snackbarManager: SnackbarManager,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {
  private lateinit var locals: LocalApplications
  private lateinit var pending: ApplicationPendingActions

  override suspend fun applySettingsModel(applicationType: String, channelId: String, model: ToolSettingsModel) {
    val applications = modelHolder.getModel()

    val localItem = applications.findLocalEntry(applicationType, channelId)?.getLocalItem() ?: return
    Logger.info(strings[102] + localItem + strings[130] + model)
    
    // Each provider runs in its own runCatching, so one failing section is logged and the
    // remaining providers still apply.
    settingsModelSectionProviders.forEach { provider ->
      runCatching {
        provider.applyModelSettingsSection(localItem, model)
      }.onFailure {
        Logger.error(it, strings[100] + it.message)
      }
    }

    // The refresh runs even when some providers failed; it is skipped only when no local entry
    // matched.
    scheduleApplicationsListRefresh(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
  }

  override suspend fun openUserVmOptionsFile(applicationType: String, channelId: String, osIntegrationManager: OSIntegrationManager) {
    val localItem = modelHolder.getModel().findLocalEntry(applicationType, channelId)
    if (localItem == null) {
      notifications.showErrorMessage(strings[188])
      return
    }

    IntelliJSettingsModelSectionProvider.openChannelVmOptionsFile(localItem, osIntegrationManager)
  }

  override suspend fun updateToolsInstallLocation(newInstallLocation: String) {
    val runningApplications = File(getApplicationInstallDirectory(settingsManager.settings.value)) / strings[131]

    // Any failure here, not only running tools, offers the close-IDEs snackbar; each confirmation
    // reruns the whole call, so a repeated failure prompts again, and a decline leaves the setting
    // unchanged.
    runCatching {
      ApplicationUninstallAction.checkRunningApplications(runningApplications, true)
      settingsManager.settings.update {
        setApplicationInstallDirectory(it, newInstallLocation)
      }
    }.onFailure {
      // retry once the user has confirmed closing the running tools
      if (snackbarManager.showSnackbar(SnackbarInfo.closeIDEs()) == true) {
        updateToolsInstallLocation(newInstallLocation)
      }
    }
  }

  override suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>) {
    // Unlike openUserVmOptionsFile, a missing entry returns silently with no error message.
    val localItem = modelHolder.getModel().findLocalEntry(applicationType, channelId)?.getLocalItem() ?: return
    locals.run(localItem).start(arguments)
  }

  override fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean {
    // Feed items for this application's own type are not handled as installable tools.
    return !UpdateManagerImpl.isSelf(feedItem.applicationType)
  }

  suspend fun bulkUpdateOSLinks() {
    // cleanup previously installed ones
    osLinks.cleanupOsLinks()
    // then start bulking
    val localApplications = modelHolder.getModel().getLocalEntries()
    // Cleanup above runs first, so old links are removed even when there are no local entries to
    // recreate.
    if (localApplications.isEmpty()) return

    Logger.info(strings[88])
    localApplications.forEach { entry ->
      // Skip if it is detected, nothing to enforce
      if (entry.isDetected()) return@forEach

      val localItem = entry.getLocalItem()
      // A null handle skips this entry entirely, so its links are not updated.
      val handle = pending.subscribe(localItem, strings[187], ActionProgress.ProgressType.HIDDEN)
        ?: run {
          Logger.error(strings[159] + localItem + strings[64])
          return@forEach
        }

      val dir = entry.getLocalItem().applicationDir
      Logger.debug(strings[182] + dir)

      runCatching {
        notifyApplication { it.updateOSLinks(localItem) }
        Logger.debug(strings[192] + localItem)
      }.onSuccess {
        Logger.debug(strings[43])
        // The handle is closed on both success and failure so the hidden progress does not stay
        // pending.
        handle.close()
      }.onFailure {
        Logger.error(it, strings[83] + localItem + it.message)
        Logger.debug(strings[153])
        handle.close()
      }
    }

    Logger.info(strings[44])
  }

  companion object {
    private lateinit var strings: Array<String>
  }
}
