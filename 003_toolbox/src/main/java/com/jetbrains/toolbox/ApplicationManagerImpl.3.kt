package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.i18n.i18n
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  private val locals: LocalApplications,
  private val remotes: RemoteApplicationsAccess,
  private val notifications: Notifications,
  private val filter: ApplicationFilter,
  private val modelBuilder: ApplicationManagerModelBuilder,
  private val pending: ApplicationPendingActions,
  private val modelHolder: ApplicationManagerModelHolderImpl,
  private val storageManager: StorageManagerImpl,
  private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
  private val applicationsFlowReducer: ApplicationFlowReducer,
  val coroutineContext: CoroutineContext
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  override val onApplicationUpdated: Slot<LocalFeedItem> get() = emitOnApplicationUpdated.slot

  private val emitOnApplicationUpdated = signal<LocalFeedItem>()

  private val _checkingForUpdates = MutableStateFlow(false)
  val checkingForUpdates: StateFlow<Boolean> get() = _checkingForUpdates.asStateFlow()

  override val onModelUpdated: Slot<ModelUpdateReason> get() = emitOnModelUpdated.slot
  val askToAcceptLicenseAgreement: Slot<ToolAndItem> get() = emitAskToAcceptLicenseAgreement.slot

  val emitOnModelUpdated = signal<ModelUpdateReason>()
  private val emitAskToAcceptLicenseAgreement = signal<ToolAndItem>()

  private val applicationStatuses: ModelJson
    get() = modelHolder.model.toJSON(pending)

  val updatesCount: Int
    get() = modelHolder.model.defaultUpdatesCount

  val state: StateFlow<ModelJson> = applicationsFlowReducer.state

  override suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?) {
    val localApp = modelHolder.model.findLocalEntry(applicationType, channelId)

    if (localApp == null) {
      Logger.error(strings[219] + applicationType + " " + channelId)
      notifications.showErrorMessage(strings[62])
    }
    else {
      val toOpen = localApp.findActivateItem(subitem)

      if (toOpen == null) {
        Logger.error(strings[108] + toOpen)
        notifications.showErrorMessage(strings[105])
      }
      else {
        Logger.info(strings[238] + toOpen)

        val activatableEnvironment = locals.run(toOpen)
        // Only a failing startActivateFrame is shown to the user; an exception from run reaches
        // the caller.
        try {
          activatableEnvironment.startActivateFrame()
          Logger.info(strings[205] + toOpen)
        }
        catch (t: Throwable) {
          Logger.warn(t, strings[200] + toOpen + strings[164] + t.message)
          val message = i18n.tr(strings[72], toOpen.feedItem.presentableFullNameAndVersion, t.message)
          notifications.showErrorMessage(message)
        }
      }
    }
  }


  override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
    // Remote feeds are refreshed at most every five minutes unless the reason forces a refresh
    if (reason == ModelUpdateReason.CONFIG_CHANGED
        || reason == ModelUpdateReason.USER_REQUEST
        || reason == ModelUpdateReason.LOGGED_IN
        || reason == ModelUpdateReason.INSTALL_VIA_LINK
        || !myLastScheduledFeedRefresh.plusSeconds(300).isAfter(Instant.now())) {
      _checkingForUpdates.value = true

      // WINDOW_SHOWN forces no refresh, so it resets the stored check time only once five minutes
      // have passed.
      if (reason == ModelUpdateReason.USER_REQUEST || reason == ModelUpdateReason.WINDOW_SHOWN || reason == ModelUpdateReason.INSTALL_VIA_LINK) {
        storageManager.storage.update {
          it.copy(lastUpdateCheckTime = 0L)
        }
      }

      try {
        // Stamped before fetching, so a failed refresh still holds off the next unforced one for
        // 300 seconds.
        myLastScheduledFeedRefresh = Instant.now()
        remotes.updateRemoteFeed(reason == ModelUpdateReason.USER_REQUEST)
        locals.updateLocalFeed()
        updateModel(reason)
      }
      finally {
        // Cleared even when a feed update throws, so the flag can't stay stuck on true.
        _checkingForUpdates.value = false
      }
    }
    else if (reason != ModelUpdateReason.WINDOW_SHOWN && reason != ModelUpdateReason.SCHEDULED_UPDATE) {
      updateModel(reason)
    }
  }

  suspend fun updateModel(reason: ModelUpdateReason): ApplicationManagerModel {
    // Serializes rebuilds so each model is stored and announced before the next build starts,
    // keeping listeners in step with the model.
    updateModelMutex.withLock {
      Logger.info(strings[106] + reason)

      // Read once so the filtered and unfiltered detected lists come from the same snapshot.
      val localDetectedFeed = locals.localDetectedFeed
      val model = modelBuilder.buildModel(
        filter.filterFeeds(remotes.remoteFeed),
        filter.filterPatches(remotes.remotePatches),
        filter.filterLocalItems(locals.localInstallingItems),
        filter.filterLocalItems(locals.localInstalledFeed),
        filter.filterLocalItems(localDetectedFeed),
        localDetectedFeed,
        settingsModelSectionProviders
      )

      modelHolder.model = model

      emitOnModelUpdated(reason)

      return model
    }
  }

  private val updateModelMutex = Mutex()
  /**
   * The epoch start makes the very first call pass the five-minute check.
   */
  private var myLastScheduledFeedRefresh = Instant.ofEpochMilli(0)
}

private val strings = getStrings(DEFAULT_LANGUAGE, "application")
