/*
 * Keeps one model of installed, detected and installable tools and runs the user's tool actions on
 * it: updateModel rebuilds the model from the filtered remote and local feeds whenever a feed, the
 * channel settings or the app settings change, stores it in modelHolder and emits a JSON view into
 * the state flow. Install, update, downgrade, rollback, uninstall, purge and open actions look up
 * their entry in the current model, take a progress slot from pending for the item and stop with a
 * message when none is given, do the file work through locals, and then refresh the local feed,
 * which in turn rebuilds the model. Listeners in activationHandlers hear of each change through
 * notifyApplication, and statistics events mark where each action starts and how it ends. Protocol
 * URIs are matched to an installed tool by host and throttled by isDDoSAttack. The companion holds
 * the one string table that the log, message and statistics texts are read from by index, together
 * with shared flags.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.analytics.Counters.Extension
import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import com.jetbrains.toolbox.datamodel.AdditionalStepSettings
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.i18n.getI18n
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.ToolFreshnessManager
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField.*
import java.util.ArrayList
import java.util.Random
import kotlin.coroutines.CoroutineContext
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Serves three roles: the ApplicationManager behind the tools list, the handler that installs feed
 * items, and the handler for protocol URIs. The constructor is internal, so instances come from
 * code in this module; backgroundTaskScheduler is used only by the init block and is not kept as a
 * property. Constructing an instance starts the subscriptions and the background task in init at
 * once.
 */
class ApplicationManagerImpl internal constructor(
  private val modelBuilder: ApplicationManagerModelBuilder,
  private val filter: ApplicationFilter,
  internal val locals: LocalApplications,
  private val remotes: RemoteApplicationsAccess,
  private val projectsManager: LocalProjectsManagerImpl,
  private val modelHolder: ApplicationManagerModelHolderImpl,
  private val notifications: Notifications,
  internal val progressManager: ProgressManager,
  internal val pending: ApplicationPendingActions,
  private val settings: ChannelSettingsManager,
  internal val settingsManager: SettingsManagerImpl,
  internal val storageManager: StorageManagerImpl,
  private val downloadManager: DownloadManager,
  private val updateManager: UpdateManagerImpl,
  private val osLinks: OSLinks,
  private val activationHandlers: List<ApplicationHandler>,
  private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
  private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
  private val statisticsManager: StatisticsManagerImpl,
  private val snackbarManager: SnackbarManager,
  internal val toolFreshnessManager: ToolFreshnessManager,
  backgroundTaskScheduler: BackgroundTaskScheduler,
  private val accountManager: AccountManager
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {
  /**
   * SupervisorJob keeps one failing launched coroutine from cancelling the others or this scope;
   * work runs on the IO dispatcher, and uncaught failures of launched coroutines go to the given
   * exception handler. Every launch in this class that has no context of its own runs here.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

  /**
   * Fires from updateApplication's finally block with the new item once an update produced one;
   * init subscribes purgeOldVersions(scheduled = true) to it, so each completed update is followed
   * by a purge.
   */
  override val onApplicationUpdated: Slot<LocalFeedItem> get() = emitOnApplicationUpdated.slot

  internal val emitOnApplicationUpdated = Signal<LocalFeedItem>()

  /**
   * True only while scheduleApplicationsListRefresh is fetching feeds and rebuilding the model;
   * its finally block resets it even when a fetch throws.
   */
  private val _checkingForUpdates = MutableStateFlow(false)
  val checkingForUpdates: StateFlow<Boolean> get() = _checkingForUpdates.asStateFlow()

  override val onModelUpdated: Slot<ModelUpdateReason> get() = emitOnModelUpdated.slot
  override val onAskToAcceptLicenseAgreement: Slot<ToolAndItem> get() = emitAskToAcceptLicenseAgreement.slot

  /**
   * Use this signal to notify that the model has changed.
   */
  private val emitOnModelUpdated = Signal<ModelUpdateReason>()

  private val emitAskToAcceptLicenseAgreement = Signal<ToolAndItem>()

  /**
   * Recomputed on every read from the current model together with the pending progress, so each
   * emission into _state carries the progress state of that moment.
   */
  private val applicationStatuses: ModelJson
    get() = modelHolder.model.toJSON(pending)

  /**
   * Read straight from the current model, so it changes only when updateModel or removeFromList
   * stores a new model.
   */
  val updatesCount: Int
    get() = modelHolder.model.defaultUpdatesCount

  /**
   * Use this object to ensure thread safety when updating [_state].
   */
  private val updateModelMutex = Mutex()

  /**
   * Starts at the epoch so the first scheduled or window-shown refresh is not held back by the
   * five-minute window.
   */
  private var myLastScheduledFeedRefresh = Instant.ofEpochMilli(0)

  /**
   * Holds an empty ModelJson until the first model update or progress change emits a real one;
   * reorderTools also rewrites it directly.
   */
  private val _state = MutableStateFlow(ModelJson())
  override val state = _state.asStateFlow()

  /**
   * Smallest gap isDDoSAttack accepts between two protocol activations, before its 0 to 99 ms of
   * random jitter; twice this value is also the base of the next allowed window.
   */
  private val criticalGapMs = 1_000L

  /**
   * Counts protocol calls that arrived before the allowed window ran out; isDDoSAttack treats more
   * than three of them as an attack and clears the count after a long enough quiet stretch.
   */
  private var suspiciousCalls: Int = 0

  /**
   * Time of the previous protocol call, accepted or not; the epoch start keeps the first call from
   * being flagged.
   */
  private var lastActivatedAt: Instant = Instant.EPOCH

  /**
   * Length of the window after lastActivatedAt in which a new call counts as too early;
   * isDDoSAttack sets it after each call and doubles it while calls are flagged.
   */
  private var timeToNextActivationMs: Long = 0L

  /**
   * Shared by reorderSubitems and reorderTools so two reorder requests do not interleave their
   * settings and state updates.
   */
  private var myReorderLock = Mutex()

  // Subscribe to model, feed and settings changes and start the background refresh tasks
  init {
    // Runs after updateModel has stored the new model and before it releases its mutex, so the
    // model read here is the one just built. Each reason adds its own side effect, and the state
    // flow is emitted last.
    onModelUpdated.invoke { updateReason ->
      val model = modelHolder.model
      statisticsManager.dumpPerformanceToLog()
      when (updateReason) {
        ModelUpdateReason.USER_REQUEST -> {
          // trn picks the singular or plural text by the count and fills it in; with three updates
          // the plural form is shown with 3.
          val message = if (model.defaultUpdatesCount > 0) {
            i18n.trn("{0} update is available", "{0} updates are available", model.defaultUpdatesCount.toLong(), model.defaultUpdatesCount)
          } else if (model.localEntries.isNotEmpty() && updateManager.hasUpdate()) {
            i18n.tr("An update of this application is available")
          } else {
            i18n.tr("Everything is up to date")
          }
          // Launched: the snackbar waits until it is gone, and this runs while the model is locked.
          launch { snackbarManager.showSnackbar(SnackbarInfo.checkForUpdates(message)) }
        }
        // Tool statuses are recorded only when the local feed changed, and remote availability
        // only when the remote feed changed.
        ModelUpdateReason.LOCAL_FEED_UPDATED -> {
          statisticsManager.event_ToolsStatuses(model.localEntries)
        }

        ModelUpdateReason.REMOTE_FEED_UPDATED -> {
          statisticsManager.event_FleetAvailable(model.remoteEntries)
        }

        else -> {
        }
      }

      // Emitted for every reason, including those that fall into the empty else branch.
      _state.emit(applicationStatuses)
    }

    // A progress change needs no model rebuild; re-emitting the JSON view of the same model is
    // enough to show it.
    pending.onPendingProgressChanged.invoke { _ ->
      _state.emit(applicationStatuses)
    }
    // The feed refresh is skipped on a restricted connection, but purging old versions and
    // cleaning the download directory run on every tick of the scheduler.
    backgroundTaskScheduler.schedule {
      if (Win32Integration.isUnrestrictedConnection()) {
        // SCHEDULED_UPDATE is not a forcing reason, so this refresh still waits out the
        // five-minute window and does nothing inside it.
        scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
      }
      // scheduled = true keeps the settings' channelHistory count of builds per tool and runs
      // under a hidden progress.
      purgeOldVersions(scheduled = true)
      downloadManager.cleanupDownloadDirectory(true)
    }

    // Keeps purging in step with updates; purgeOldVersions itself skips detected entries and
    // entries whose item gets no slot.
    onApplicationUpdated.invoke {
      purgeOldVersions(scheduled = true)
    }

    // Each feed or channel-settings signal rebuilds the model with a reason of its own, which then
    // decides the side effects in the handler above.
    locals.onLocalFeedUpdated.invoke {
      updateModel(ModelUpdateReason.LOCAL_FEED_UPDATED)
    }

    remotes.onRemoteFeedUpdated.invoke {
      updateModel(ModelUpdateReason.REMOTE_FEED_UPDATED)
    }

    settings.channelSettingsUpdated.invoke {
      updateModel(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
    }

    // when a user logs on, wait 1 second to see if another log in event arrives and force refresh the remote entries
    launch(SupervisorJob() + Dispatchers.IO) {
      // debounce(1000L) waits for a second without new values, so a burst of login events yields
      // one refresh; collectLatest cancels a refreshAfterLogin that is still running when a newer
      // value arrives. The fresh SupervisorJob in this launch's context means the collector is not
      // a child of the class's own job.
      accountManager.loggedIn
        .debounce(1000L)
        .collectLatest {
          refreshAfterLogin()
        }
    }

    // drop(1) skips the value the settings flow delivers on subscription, so only later changes of
    // the app settings rebuild the model.
    launch {
      settingsManager.settings.drop(1).collect {
        updateModel(ModelUpdateReason.SCHEDULED_UPDATE)
      }
    }
  }

  /**
   * Returns whatever model was last stored, with no lock taken.
   */
  fun getModel(): ApplicationManagerModel {
    return modelHolder.model
  }

  /**
   * Starts a local tool, or one of its subitems when subitem is given, by picking the item through
   * findActivateItem and asking locals.run for the environment that starts its frame. A missing
   * entry or item ends with an error message and nothing is started.
   */
  override suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?) {
    val localApp = modelHolder.model.findLocalEntry(applicationType, channelId)

    if (localApp == null) {
      Logger.error(strings[219] + applicationType + " " + channelId)
      notifications.showErrorMessage(strings[62])
    }
    else {
      // A non-null subitem steers findActivateItem; a null result is logged and shown as an error.
      val toOpen = localApp.findActivateItem(subitem)

      if (toOpen == null) {
        Logger.error(strings[108] + toOpen)
        notifications.showErrorMessage(strings[105])
      }
      else {
        Logger.info(strings[238] + toOpen)

        // Only a throw from startActivateFrame is caught and shown; locals.run is called before
        // the try.
        val activatableEnvironment = locals.run(toOpen)
        try {
          activatableEnvironment.startActivateFrame()
          Logger.info(strings[205] + toOpen)
        }
        catch (t: Throwable) {
          Logger.warn(t, strings[200] + toOpen + strings[164] + t.message)
          // The message carries the tool's full name and version and the exception text.
          val message = i18n.tr(strings[72], toOpen.feedItem.presentableFullNameAndVersion, t.message)
          notifications.showErrorMessage(message)
        }
      }
    }
  }


  /**
   * Refreshes feeds when the reason forces it or five minutes have passed since the last refresh.
   * Example: last refresh at time t and a SCHEDULED_UPDATE at t + 240 s: t + 300 s is after now,
   * so nothing is fetched and, as this reason is excluded below, nothing is rebuilt; at t + 300 s
   * or later the feeds are fetched.
   */
  override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
    // Remote feeds are refreshed at most every five minutes unless the reason forces a refresh
    if (reason == ModelUpdateReason.CONFIG_CHANGED
        || reason == ModelUpdateReason.USER_REQUEST
        || reason == ModelUpdateReason.LOGGED_IN
        || reason == ModelUpdateReason.INSTALL_VIA_LINK
        || !myLastScheduledFeedRefresh.plusSeconds(300).isAfter(Instant.now())) {
      // Set before the try and reset in its finally, so observers see true for the whole fetch and
      // rebuild.
      _checkingForUpdates.value = true

      // Clears the stored lastUpdateTime for user requests, window shows and install links that
      // passed the check above; a WINDOW_SHOWN inside the five-minute window does not reach this
      // line.
      if (reason == ModelUpdateReason.USER_REQUEST || reason == ModelUpdateReason.WINDOW_SHOWN || reason == ModelUpdateReason.INSTALL_VIA_LINK) {
        storageManager.storage.update {
          it.copy(lastUpdateTime = 0L)
        }
      }

      try {
        // Stamped before fetching, so a fetch that throws still starts a new five-minute window;
        // the exception then leaves this method after the finally block and the model is not
        // rebuilt.
        myLastScheduledFeedRefresh = Instant.now()
        // Only USER_REQUEST passes true to updateRemoteFeed.
        remotes.updateRemoteFeed(reason == ModelUpdateReason.USER_REQUEST)
        locals.updateLocalFeed()
        // Remote first, then local, then the rebuild, so the new model sees both fresh feeds.
        updateModel(reason)
      }
      finally {
        _checkingForUpdates.value = false
      }
    }
    else if (reason != ModelUpdateReason.WINDOW_SHOWN && reason != ModelUpdateReason.SCHEDULED_UPDATE) {
      // Inside the window, non-forcing reasons other than WINDOW_SHOWN and SCHEDULED_UPDATE still
      // rebuild the model from the feeds already held, without fetching.
      updateModel(reason)
    }
  }

  /**
   * Rebuilds the model from the current feeds under updateModelMutex, stores it, emits the reason
   * and returns the model. The signal fires while the mutex is held, and a kotlinx Mutex is not
   * reentrant, so a model-updated handler that awaited updateModel or removeFromList would suspend
   * forever.
   */
  suspend fun updateModel(reason: ModelUpdateReason): ApplicationManagerModel {
    updateModelMutex.withLock {
      Logger.info(strings[106] + reason)

      // Read once so the filtered and the unfiltered detected lists passed to the builder come
      // from the same snapshot.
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

      // Stored before the signal, so handlers that read modelHolder.model see the new model.
      modelHolder.model = model

      emitOnModelUpdated(reason)

      return model
    }
  }

  /**
   * Installs the requested build of a remote entry under a cancellable progress and returns the
   * installed item or a failure. A missing entry or build and an unaccepted required license end
   * early with a failure result; otherwise doInstallItem does the install, initChannelSettings
   * sets the filter and auto-install flag, and installApplicationTask starts in the background.
   * The progress is closed by use after the local feed is refreshed.
   */
  override suspend fun installApplication(applicationType: String, build: String): Result<LocalFeedItem> =
    progressManager.createProgress(
      if (applicationType == strings[93]) i18n.tr(strings[30])
      else i18n.tr(strings[4]),
      ActionProgress.ProgressType.INDETERMINATE, true
    ).use { progress ->
      val entry = modelHolder.getModel().findRemoteEntry(applicationType)
      // The entry is looked up in the model as it stands when the progress is created; a missing
      // one fails with the table message as its text.
      if (entry == null) {
        notifications.showErrorMessage(strings[188])
        return@use Result.failure(IllegalStateException(strings[188]))
      }

      // findInstallItem gets null as its first argument plus the type and build; a null result
      // shows a message and logs the type and build.
      val item = entry.findInstallItem(null, applicationType, build)
      if (item == null) {
        notifications.showErrorMessage(i18n.tr(strings[54]))
        val text = "${strings[101]}$applicationType $build"
        Logger.error(text)
        return@use Result.failure(IllegalStateException(text))
      }

      val licenseAgreement = item.remoteItem.licenseAgreement
      // Acceptance is stored by the full HTML text, so the same agreement asks once, while changed
      // text asks again. acceptLicenseAgreement records the text, and a later call of this method
      // can then proceed.
      if (licenseAgreement != null && licenseAgreement.required && !storageManager.isLicenseAgreementAccepted(
          licenseAgreement.fullHtml
        )
      ) {
        // The caller gets a failure result while the UI asks; nothing has been installed at this
        // point.
        emitAskToAcceptLicenseAgreement(ToolAndItem(entry.toJSON(), item.remoteItem))
        return@use Result.failure(IllegalStateException(strings[57]))
      }

      // The start event uses the same id from idForFUS(progress) as the end events below.
      statisticsManager.event_InstallTool(
        strings[49], idForFUS(progress),
        item.remoteItem.applicationType, item.remoteItem.build,
      )

      // Anything thrown after doInstallItem, from initChannelSettings or the statistics call too,
      // takes the failure path as well.
      val result = try {
        val result = Result.success(
          doInstallItem(
            item,
            progress
          )
        )
        // The root item's major version is passed as the stable version: when the installed
        // build's major version is lower, initChannelSettings toggles the version filter for it.
        // Auto-install follows the app-wide updateAllAutomatically setting.
        initChannelSettings(
          result.getOrThrow(),
          entry.rootItem.majorVersion,
          settingsManager.settings.value.tools.updateAllAutomatically
        )
        statisticsManager.event_InstallTool(
          strings[234], idForFUS(progress),
          item.remoteItem.applicationType, item.remoteItem.build, strings[236],
        )
        // Launched in this manager's scope, so the result returns without waiting for the task.
        launch { installApplicationTask(entry, this@ApplicationManagerImpl) }

        result
      } catch (e: Throwable) {
        val message = e.message ?: i18n.tr(strings[194])
        Logger.error(e, message)
        // A cancelled install is recorded without an error message; any other failure is recorded
        // and shown to the user.
        if (progress.state.value.isCanceled) {
          statisticsManager.event_InstallTool(
            strings[234], idForFUS(progress),
            item.remoteItem.applicationType, item.remoteItem.build, strings[206],
          )
        } else {
          statisticsManager.event_InstallTool(
            strings[234], idForFUS(progress),
            item.remoteItem.applicationType, item.remoteItem.build, strings[140],
          )
          notifications.showErrorMessage(message)
        }
        Result.failure(e)
      } finally {
        // Runs on success and failure, before use closes the progress.
        locals.updateLocalFeed()
      }

      result
    }

  /*
   * Looks up the local entry, reports errors through the notifications, runs the
   * uninstall under a progress handle, and refreshes the local feed before closing
   * the progress.
   */
  override suspend fun uninstallApplication(applicationType: String, channelId: String) {
    // A lookup miss only shows a message; a missing slot and a failed uninstall throw
    // UninstallFailedException, which callers must handle.
    val entry = modelHolder.model.findLocalEntry(applicationType, channelId)
    if (entry == null) {
      notifications.showErrorMessage(messages[107])
      return
    }

    val item = entry.localItem
    Logger.info(messages[122] + item)
    // The progress title depends on the application type; a null handle means no progress slot was
    // given for this item.
    val progress = pending.subscribe(item,
      if (applicationType == messages[55]) i18n.tr(messages[149]) else i18n.tr(messages[21]),
      ActionProgress.ProgressType.INDETERMINATE)
    if (progress == null) {
      val name = item.feedItem.presentableFullNameAndVersion
      val message = if (applicationType == messages[93]) i18n.tr(messages[76], name) else i18n.tr(messages[180], name)
      Logger.error(messages[211] + name + messages[156] + item)
      notifications.showErrorMessage(message)

      // Thrown before the try, so this path neither refreshes the local feed nor has a progress to
      // close.
      throw UninstallFailedException(messages[33])
    }

    try {
      doUninstallApplication(entry, progress)
    } catch (throwable: Throwable) {
      // The original exception is not kept as the cause: only its message, or a fallback built
      // from the table, reaches the caller, after the finally block has run.
      throw UninstallFailedException(throwable.message
                                     ?: ((if (applicationType == messages[93]) messages[210] else messages[145]) + messages[144]))
    } finally {
      locals.updateLocalFeed()
      progress.close()
    }
  }

  /**
   * Replaces the installed build with the entry's downgrade item in the same channel. Order:
   * refuse if the current build is running, take a slot, install the older build, remove the
   * current one, tell listeners, then pass the removed build's feed item to skipUpdate. Each early
   * exit records a failed event or shows a message; the outer progress is closed by use.
   */
  override suspend fun downgradeApplication(applicationType: String, channelId: String) {
    progressManager.createProgress(i18n.tr(strings[184]), ActionProgress.ProgressType.INDETERMINATE, true)
      .use { progress ->
        val installedBeforeUpdate = modelHolder.model.findLocalEntry(applicationType, channelId)

        if (installedBeforeUpdate == null) {
          notifications.showErrorMessage(strings[188])
        } else {

          Logger.info(strings[172] + installedBeforeUpdate.localItem)

          // The downgrade item comes from the model entry; null shows a message and changes
          // nothing.
          val toInstall = installedBeforeUpdate.downgradeItem

          if (toInstall == null) {
            notifications.showErrorMessage(i18n.tr(strings[112]))
          } else {
            val localInstance = installedBeforeUpdate.localItem
            val versionToInstallText = toInstall.remoteItem.presentableFullNameAndVersion
            val installedName = installedBeforeUpdate.rootItem.presentableFullNameAndVersion

            try {
              // A throw from the running-applications check of the install dir stops the downgrade
              // before anything is installed, with its message shown and a failed event recorded.
              ApplicationUninstallAction.checkRunningApplications(File(localInstance.installDir), true)
            } catch (e: Throwable) {
              Logger.warn(strings[155] + localInstance + " " + e.message + strings[17])
              notifications.showErrorMessage(i18n.tr(strings[78], installedName, e.message))
              statisticsManager.event_DowngradeTool(
                strings[140], progress.idForFUS(), installedBeforeUpdate.applicationType,
                localInstance.build, toInstall.remoteItem.build
              )
              return
            }

            // The slot is tied to the outer progress; the finally block below closes it on every
            // path past this point.
            val installProgress = pending.subscribe(localInstance, progress)

            if (installProgress == null) {
              Logger.error(strings[34] + installedName + strings[130] + versionToInstallText + strings[25])
              notifications.showErrorMessage(i18n.tr(strings[86], installedName, versionToInstallText))
              return
            }

            Logger.debug(strings[215] + toInstall)

            statisticsManager.event_DowngradeTool(
              strings[49], progress.idForFUS(), installedBeforeUpdate.applicationType,
              localInstance.build, toInstall.remoteItem.build
            )

            try {
              // The destructuring takes the first component of install's result, the new local
              // item.
              val (resultLocalItem) = try {
                locals.install(toInstall, installedBeforeUpdate.channel, installProgress, activationHandlers)
              } catch (e: Throwable) {
                if (installProgress.state.value.isCanceled) {
                  statisticsManager.event_DowngradeTool(
                    strings[234], progress.idForFUS(), installedBeforeUpdate.applicationType,
                    localInstance.build, toInstall.remoteItem.build, strings[206]
                  )
                } else {
                  val message = e.message ?: i18n.tr(strings[194])
                  Logger.error(message)

                  statisticsManager.event_DowngradeTool(
                    strings[234], progress.idForFUS(), installedBeforeUpdate.applicationType,
                    localInstance.build, toInstall.remoteItem.build, strings[140]
                  )

                  notifications.showErrorMessage(message)
                }
                // Returning from inside the outer try still runs its finally, so the feed is
                // refreshed and the slot closed.
                return
              }

              Logger.debug(strings[155] + toInstall + strings[11])
              notifications.showInfoMessage(i18n.tr(strings[104], toInstall.remoteItem.presentableFullNameAndVersion))

              try {
                // The current build is removed only after the older one has installed; if removal
                // throws, the installed older build is kept and a failed event ends the method.
                removeBuild(localInstance, installProgress)
              } catch (e: Throwable) {
                Logger.warn(strings[155] + localInstance + strings[166] + e.message)
                notifications.showErrorMessage(i18n.tr(strings[143], e.message))

                statisticsManager.event_DowngradeTool(
                  strings[234], progress.idForFUS(), installedBeforeUpdate.applicationType,
                  localInstance.build, toInstall.remoteItem.build, strings[140]
                )
                return
              }

              localApplicationsActiveHandler.onAppRollback(localInstance, resultLocalItem, false)

              statisticsManager.event_DowngradeTool(
                strings[234], progress.idForFUS(), installedBeforeUpdate.applicationType,
                localInstance.build, toInstall.remoteItem.build, strings[236]
              )

              notifyApplication { x -> x.downgradeFinished(resultLocalItem, localInstance) }

              // The build just removed is handed to skipUpdate together with the entry as it stood
              // before the downgrade.
              val updateWeTriedToInstall = localInstance.feedItem
              skipUpdate(installedBeforeUpdate, updateWeTriedToInstall)
            } finally {
              // Refresh the local feed and release the install progress on every path
              locals.updateLocalFeed()
              installProgress.close()
            }
          }
        }
      }
  }

  /**
   * Returns to the entry's instant rollback build by removing the current one; nothing new is
   * installed. It needs at least two installed items, a rollback item and no running instance of
   * the current build. After removal, listeners learn of the rollback and the removed build goes
   * to skipUpdate; the finally block refreshes the feed and closes the slot.
   */
  override suspend fun rollbackApplication(applicationType: String, channelId: String) {
    val localEntry = (modelHolder.model.findLocalEntry(applicationType, channelId) ?: run {
      notifications.showErrorMessage(messages[188])
      return
    })

    val localItem = localEntry.localItem
    val installedItems = localEntry.installedItems

    Logger.info(messages[124] + localEntry.localItem)

    val current = localEntry.localItem
    val rollback = localEntry.instantRollbackItem

    // Rolling back needs enough kept builds and a build to return to
    if (installedItems.size < 2 || rollback == null) {
      Logger.error(messages[170])
      notifications.showErrorMessage(messages[80])
      return
    }

    val localItemName = localItem.feedItem.presentableFullNameAndVersion
    try {
      // Checked before the slot is taken, so a running tool fails with no progress shown.
      ApplicationUninstallAction.Companion.checkRunningApplications(File(current.installDir), true)
    } catch (e: Throwable) {
      Logger.warn(messages[141] + current + " " + e.message + messages[157])
      notifications.showErrorMessage(i18n.tr(messages[14], localItemName, e.message))
      statisticsManager.event_RollbackTool(localEntry.applicationType, current.build, rollback.build, messages[140])
      return
    }

    // An indeterminate progress of its own, not tied to a caller's progress.
    val progress: ActionProgress? = pending.subscribe(
      localItem,
      i18n.tr(messages[85]),
      ActionProgress.ProgressType.INDETERMINATE
    )

    if (progress == null) {
      Logger.error(messages[24] + localItemName + messages[162] + installedItems.first())
      notifications.showErrorMessage(i18n.tr(messages[97], localItemName))
      statisticsManager.event_RollbackTool(localEntry.applicationType, current.build, rollback.build, messages[140])
      return
    }

    try {
      var failure: Throwable? = null

      // The removal's throw is kept in failure and handled after this try, so the return below
      // still leaves through the outer finally.
      try {
        removeBuild(current, progress)
        Logger.debug(messages[155] + current + messages[175])
      } catch (e: Throwable) {
        failure = e
      }

      if (failure != null) {
        Logger.warn(messages[155] + current + messages[82] + failure.message)
        notifications.showErrorMessage(i18n.tr(messages[237], failure.message))
        statisticsManager.event_RollbackTool(localEntry.applicationType, current.build, rollback.build, messages[140])
        return
      }

      // Listeners hear of the rollback only after the current build is gone.
      localApplicationsActiveHandler.onAppRollback(current, rollback)
      notifyApplication { handler -> handler.onRollback(rollback, current) }

      // The removed current build is skipped for this entry.
      skipUpdate(localEntry, current.feedItem)
      statisticsManager.event_RollbackTool(
        localEntry.applicationType,
        current.build,
        rollback.build,
        messages[236]
      )

    } finally {
      locals.updateLocalFeed()
      progress.close()
    }
  }

  /**
   * Marks the entry's default update as skipped; an entry without a default update returns without
   * a message.
   */
  override suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String) {
    val local = (modelHolder.model.findLocalEntry(applicationType, channelId) ?: run {
      notifications.showErrorMessage(messages[188])
      return
    })
    val defaultUpdateItem = local.getDefaultUpdateItem() ?: return
    skipUpdate(local, defaultUpdateItem.remoteItem)
  }


  // Runs the default update of a local application under an indeterminate progress,
  // reporting an error when the entry, its update or a free pending slot is missing.
  override suspend fun updateApplication(applicationType: String, channelId: String) {
    progressManager.createProgress(
      i18n.tr(strings[63]),
      ActionProgress.ProgressType.INDETERMINATE,
      cancellable = true
    ).use { progress ->
      val entry = modelHolder.model.findLocalEntry(applicationType, channelId)
      if (entry == null) {
        notifications.showErrorMessage(strings[188])
        return
      }
      val currentVersion = entry.localItem
      Logger.info(strings[226] + currentVersion)
      val updateItem = entry.getDefaultUpdateItem()
      if (updateItem == null) {
        notifications.showErrorMessage(i18n.tr(strings[134]))
      } else {
        // The slot is taken under the outer progress; the internal updateApplication closes it and
        // refreshes the local feed in its finally.
        val actionProgress = pending.subscribe(entry.localItem, progress)
        if (actionProgress == null) {
          val updateFullNameVersion = updateItem.remoteItem.presentableFullNameAndVersion
          Logger.error(strings[98] + updateFullNameVersion + strings[179])
          notifications.showErrorMessage(i18n.tr(strings[224], updateFullNameVersion))
        } else {
          // isAutoUpdate is false here, so doUpdateApplication shows install errors to the user.
          updateApplication(entry, updateItem, actionProgress, false)
        }
      }
    }
  }


  /**
   * For detected tools: looks up the entry and its default update under a cancellable progress and
   * passes the entry's root build as the old build to updateDetectedApplication.
   */
  override suspend fun updateLocalApplication(applicationType: String, channelId: String) {
    progressManager.createProgress(getI18n().tr(strings[89]), ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->

      val item = modelHolder.model.findLocalEntry(applicationType, channelId)
      if (item == null) {
        notifications.showErrorMessage(strings[188])
        return
      } else {
        Logger.info(strings[158] + item.localItem)
      }

      // An entry without a default update shows a message; use still closes the progress.
      val updateItem = item.getDefaultUpdateItem()
      if (updateItem == null) {
        notifications.showErrorMessage(getI18n().tr(strings[84]))
        return
      }

      // The subscription is tied to the progress and is closed by updateDetectedApplication.
      val subscription = pending.subscribe(item.localItem, progress)
      if (subscription == null) {
        val remoteAppName = updateItem.remoteItem.presentableFullNameAndVersion
        Logger.error(strings[233] + remoteAppName + strings[162])
        notifications.showErrorMessage(getI18n().tr(strings[32], remoteAppName))
        return
      } else {
        Logger.debug(strings[42] + updateItem)

        updateDetectedApplication(updateItem, subscription, item.rootItem.build)
      }
    }
  }

  // Updates a detected tool; the local feed is refreshed and the progress closed even when the update fails.
  internal suspend fun updateDetectedApplication(item: InstallItem, progress: ActionProgress, oldBuild: String, isUpdateAll: Boolean = false) {
    // The result of doUpdateLocalApplication is dropped; that method catches install failures
    // itself and returns null, so callers see no outcome.
    try {
      doUpdateLocalApplication(item, progress, oldBuild, isUpdateAll)
    } finally {
      locals.updateLocalFeed()
      progress.close()
    }
  }

  // Refreshes every installed application: it shows progress, subscribes to the update-all action, and starts one
  // update job per local entry.
  override suspend fun updateAllInstalledApplications() {
    // With a non-null token the loop returns after the first entry that has an update; with a null
    // token it walks every local entry and skips those whose item gets no slot. The token comes
    // from ApplicationHandler.instances().
    val token = ApplicationHandler.instances()
    Logger.info(strings[65])
    progressManager.createProgress(i18n.tr(strings[150]), ActionProgress.ProgressType.INDETERMINATE, true)
      .use { progress ->
        val model = modelHolder.model ?: run {
          notifications.showErrorMessage(i18n.tr(strings[92]))
          return
        }
        progress.hide()
        // The outer progress is hidden and passed to subscribeUpdateAll; a null result logs, shows
        // a message and stops before any entry.
        val mainProgress = pending.subscribeUpdateAll(progress) ?: run {
          Logger.error(strings[59])
          notifications.showErrorMessage(i18n.tr(strings[96]))
          return
        }
        for (app in model.localEntries) {
          // Checked before each entry; jobs already launched are not stopped by this break.
          if (mainProgress.state.value.isCanceled) break

          // Entries without a default update are skipped without taking a slot.
          val updateItem = app.getDefaultUpdateItem() ?: continue

          val localItem = app.localItem
          val itemProgress = pending.subscribe(localItem, i18n.tr(strings[89]), ActionProgress.ProgressType.INDETERMINATE)
          // With a non-null token, a null slot does not skip the entry: both jobs below are
          // launched with a null progress and do nothing.
          if (itemProgress == null) {
            Logger.info(strings[0] + localItem + strings[203])
            if (token == null) continue
          }
          // Both jobs run in this manager's scope, so the method and the outer progress's use
          // block can end while they still run. One job forwards the item's progress into the
          // update-all progress, the other performs the update.
          launch {
            updateAllProgressJob(mainProgress, itemProgress)()
          }
          launch {
            updateAllItemJob(app, this@ApplicationManagerImpl, updateItem, itemProgress)()
          }
          // A non-null token ends the method once the first entry's jobs are launched.
          if (token != null) return
        }
      }
  }

    /**
     * Removes installed builds beyond the kept count from each non-detected entry, each under its
     * own slot. A scheduled run keeps the settings' channelHistory builds and hides its progress;
     * a user run keeps one build. Example: channelHistory 2 and three installed items keep the
     * current and instant rollback install dirs; channelHistory 3 and four items put only the
     * current dir into latestDirs. What cleanUp removes from the rest is up to locals.
     */
    suspend fun purgeOldVersions(scheduled : Boolean) {
        Logger.info(strings[53])
        val model = modelHolder.model
        val title = i18n.tr(strings[177])
        // Scheduled runs hide the progress; user runs show it as INFERIOR.
        val type = if(!scheduled) com.jetbrains.toolbox.ActionProgress.ProgressType.INFERIOR else com.jetbrains.toolbox.ActionProgress.ProgressType.HIDDEN
        val progress = progressManager.createProgress(title, type)
        try {
            // The model is read once at the start, so a rebuild during the purge does not change
            // the entries being walked.
            val iterator = model.localEntries.iterator()
            while(true) {
                if (!iterator.hasNext()) break;
                val entry = iterator.next()
                if(entry.isDetected) continue
                val versionsToKeep = if(!scheduled) 1 else{ settingsManager.settings.value.channelHistory }
                // Equal counts are left alone: three installed items with three to keep skip the
                // entry.
                if (entry.installedItems.count() > versionsToKeep) {
                    // The current install dir is always kept; with two versions kept, the instant-rollback one too
                    val latestDirs = mutableListOf(entry.localItem.installDir)
                    // Only when exactly two are kept does the rollback dir join latestDirs; for
                    // any other count it holds the current dir alone.
                    if(versionsToKeep == 2) {
                        var rollbackItem = entry.instantRollbackItem
                        if(rollbackItem != null) { latestDirs.add(rollbackItem.installDir)};
                    }
                    val subTitle = i18n.tr(strings[7])
                    val subType = if(!scheduled) com.jetbrains.toolbox.ActionProgress.ProgressType.INFERIOR else com.jetbrains.toolbox.ActionProgress.ProgressType.HIDDEN
                    // With no slot given, the entry is logged and skipped, and the loop goes on.
                    val subProgress = pending.subscribe(entry.localItem, subTitle, subType)
                    if(subProgress == null) {
                        Logger.info(strings[15] + entry.localItem + strings[26])
                        continue
                    }
                    // Forwards the entry's progress into the overall one while its clean-up runs.
                    launch {
                        forwardSubProgress(progress, subProgress)
                    }
                    // A failure on one entry is logged and the loop continues with the next.
                    try {
                        runCleanUpAction(entry.installedItems, latestDirs, subProgress)
                    } catch (e : Throwable) {
                        Logger.error(e)
                    }
                    finally {
                        // The feed is refreshed after each entry and once more at the end, so the
                        // model reflects each purge as soon as it is done.
                        locals.updateLocalFeed()
                        subProgress.close()
                    }
                }
            }
        }
        finally {
            locals.updateLocalFeed()
            progress.close()
        }
    }

    /**
     * Opens a project folder in a tool chosen in this order: the local entry of item's type and
     * channel, a detected tool of that type from findVsFeedItem, the first entry that dominates
     * that type, and then the first installed entry among openItems. A missing folder, or no tool
     * at all, ends with an error message.
     */
    override suspend fun openProject(projectPath : String, item : OpenItem,openItems : List<OpenItem>) {
        if(!File(projectPath).exists()) {
            Logger.error(strings[119] + projectPath)
            val message = i18n.tr(strings[152], projectPath)
            notifications.showErrorMessage(message)
            return
        }
        val model = modelHolder.model
        var localItem: com.jetbrains.toolbox.LocalFeedItem? = null
        val entry = model.findLocalEntry(item.applicationType, item.channelId)
        val entryItem = entry?.localItem
        // The model's own entry comes first; a detected feed item of the type is the fallback.
        val foundItem = if(entryItem != null) { entryItem }else{ findVsFeedItem(locals.localDetectedFeed,item.applicationType) }
        if(foundItem!=null) {
            localItem = foundItem
        }else {
            // The project's remembered default tool is cleared as soon as it cannot be found,
            // before a replacement is chosen.
            settingsManager.settings.update { it.setProjectDefaultOpenItem(projectPath, null) }
            val dominatingEntries = findDominatingActivationItem(model.localEntries, item.applicationType)
            if(dominatingEntries.isEmpty()) {
                // Tried only when no entry dominates the type; openItems are walked in order and
                // the first installed one with a local entry wins.
                for (openItem in openItems) {
                    if(!openItem.installed) continue
                    val openEntry = model.findLocalEntry(openItem.applicationType, openItem.channelId)
                    if(openEntry != null) { localItem = openEntry.localItem; break }
                }
            }
            else{ localItem = dominatingEntries[0].localItem}
        }
        // Nothing could be chosen, so the folder opens in no tool.
        if(localItem==null) {
            Logger.error(strings[213] + projectPath)
            val message = i18n.tr(strings[56], projectPath, item.title)
            notifications.showErrorMessage(message)
            return
        }else {
            val target = localItem
            Logger.info(strings[5] + projectPath + " " + target)
            // Only startActivateProject is inside the try; its throw is shown with the tool's name
            // and the message.
            val action = locals.run(target)
            try {
                action.startActivateProject(projectPath)
                Logger.info(strings[27] + projectPath)
            } catch (e: Throwable) {
                Logger.warn(strings[66] + projectPath + strings[70] + e.message)
                val presentableFullNameAndVersion = target.feedItem.presentableFullNameAndVersion
                val errorMessage = e.message
                val message = i18n.tr(strings[174], presentableFullNameAndVersion, errorMessage)
                notifications.showErrorMessage(message)
            }
        }
    }

    /**
     * Stores the new subitem order in the tool's channel settings under the reorder lock; an
     * unknown entry shows a message instead.
     */
    override  suspend fun reorderSubitems( applicationType : String,  channelId : String,  subitemsPaths : List<String>) {
        val toolEntry = modelHolder.model.findLocalEntry(applicationType, channelId)
        if(toolEntry == null) {
            notifications.showErrorMessage(messages[188])
            return
        }
        myReorderLock.withLock {
            // forSubitemsPaths builds the transform applied to the channel settings.
            settings.updateSettings(toolEntry.channel, forSubitemsPaths(subitemsPaths));

        }
    }

    /**
     * Applies a new tool order at once to the published state and stores it in the app settings.
     * Example: state local [A, B, C] and toolKeys [C, X, A], where X has no local entry, give
     * state local [C, A]; B stays out of the state's list until the next emission rebuilds it from
     * the model.
     */
    override  suspend fun reorderTools( toolKeys : List<ApplicationIdAndChannel>,  key : String) {
        myReorderLock.withLock {
            // Local entries follow the order of toolKeys; keys without a local entry are skipped
            _state.update { oldState ->
                val localModels = toolKeys.mapNotNull { toolKey ->
                    oldState.local.find { it.feedItem.applicationType == toolKey.applicationId && it.channelId == toolKey.channelId }
                }
                oldState.copy(local = localModels)
            }

            // One key value writes the local ordering; any other key writes the manual ordering.
            settingsManager.settings.update { oldState ->
                when {
                    key == messages[2] -> oldState.copy(ordering = oldState.ordering.copy(local = toolKeys))
                    else -> oldState.copy(ordering = oldState.ordering.copy(manual = toolKeys))
                }
            }
        }
    }

    /**
     * Saves the channel settings of a local entry; on success the local feed is refreshed before
     * handlers are told, and on failure the error text is shown and logged and nothing is
     * refreshed.
     */
    override  suspend fun saveChannelSettings( applicationType : String,  channelId : String,  settingsJson : ChannelSettings) {
        val toolEntry = modelHolder.model.findLocalEntry(applicationType, channelId)
        if(toolEntry == null) {
            notifications.showErrorMessage(messages[188])
            return
        }
        try {
            settings.saveChannelSettings(toolEntry.localItem, settingsJson)
        } catch(e : Throwable) {
            val message = messages[37] + e.message
            notifications.showErrorMessage(message)
            Logger.info(message)
            return
        }
        Logger.debug(messages[186] + toolEntry.rootItem + messages[228] + settingsJson)
        val toolId : LocalFeedItem = toolEntry.localItem;
        locals.updateLocalFeed()
        notifyApplication({ handler -> handler.saveChannelSettingsNotice(toolId)})
    }

    /**
     * Stores customName in the entry's channel settings and tells the handlers; a failure shows a
     * message and logs the entry and error. Detected and legacy entries return without any
     * message.
     */
    suspend fun renameApplication( applicationType : String,  channelId : String,  customName : String) {
        val toolEntry = modelHolder.model.findLocalEntry(applicationType, channelId)
        if(toolEntry == null) {
            notifications.showErrorMessage(messages[188])
            return
        }
        // Detected and legacy installations cannot be renamed
        if(toolEntry.isDetected || toolEntry.isLegacy) return
        try {
            settings.updateSettings(toolEntry.channel, { channelSettings -> channelSettings.copy(customName = customName) })
        } catch(e : Throwable) {
            notifications.showErrorMessage(i18n.tr(messages[95]));
            Logger.info(messages[185] + toolEntry.rootItem + messages[75] + e.message)
            return
        }
        notifyApplication({ handler -> handler.renameApplicationNotice(toolEntry)})
    }


  /**
   * Hands the settings model to every section provider in turn; runCatching keeps one provider's
   * failure from stopping the rest. The closing refresh uses a non-forcing reason: within five
   * minutes of the last fetch it only rebuilds the model from the feeds already held.
   */
  override suspend fun applySettingsModel(applicationType: String, channelId: String, model: ToolSettingsModel) {
    val applications = modelHolder.getModel()

    val localItem = applications.findLocalEntry(applicationType, channelId)?.localItem ?: return
    Logger.info(strings[102] + localItem + strings[130] + model)
    
    settingsModelSectionProviders.forEach { provider ->
      runCatching {
        provider.applyModelSettingsSection(localItem, model)
      }.onFailure {
        Logger.error(it, strings[100] + it.message)
      }
    }

    scheduleApplicationsListRefresh(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
  }

  override suspend fun openUserVmOptionsFile(applicationType: String, channelId: String, osIntegrationManager: OSIntegrationManager) {
    // An unknown entry shows a message; otherwise the whole entry goes to the provider that opens
    // its VM options file.
    val localItem = modelHolder.getModel().findLocalEntry(applicationType, channelId)
    if (localItem == null) {
      notifications.showErrorMessage(strings[188])
      return
    }

    IntelliJSettingsModelSectionProvider.openChannelVmOptionsFile(localItem, osIntegrationManager)
  }

  override suspend fun updateToolsInstallLocation(newInstallLocation: String) {
    // The running check looks below the current install directory, joined with a fixed name from
    // the table, before the new location is stored.
    val runningApplications = File(getApplicationInstallDirectory(settingsManager.settings.value)) / strings[131]

    runCatching {
      ApplicationUninstallAction.checkRunningApplications(runningApplications, true)
      settingsManager.settings.update {
        setApplicationInstallDirectory(it, newInstallLocation)
      }
    }.onFailure {
      // retry once the user has confirmed closing the running tools
      if (snackbarManager.showSnackbar(SnackbarInfo.closeIDEs()) == true) {
        // The running check and the settings update share one runCatching, so a failure of either
        // shows the snackbar. Each true answer runs the whole method again, repeating until the
        // check passes or the answer is not true; a null answer stops too.
        updateToolsInstallLocation(newInstallLocation)
      }
    }
  }

  /**
   * An unknown entry returns without a message; the arguments go straight to the started tool.
   */
  override suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>) {
    val localItem = modelHolder.getModel().findLocalEntry(applicationType, channelId)?.localItem ?: return
    locals.run(localItem).start(arguments)
  }

  /**
   * Every feed item is supported except those whose application type isSelf identifies.
   */
  override fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean {
    return !UpdateManagerImpl.isSelf(feedItem.applicationType)
  }

  /**
   * Rebuilds the OS links of each non-detected local tool: old links are cleaned up first, even
   * when no local entries exist, then each tool takes a hidden slot and its handlers are asked to
   * refresh it. A tool whose slot is not given is logged and skipped.
   */
  suspend fun bulkUpdateOSLinks() {
    // cleanup previously installed ones
    osLinks.cleanupOsLinks()
    // then start bulking
    val localApplications = modelHolder.getModel().localEntries
    // With no local entries, only the cleanup above runs.
    if (localApplications.isEmpty()) return

    Logger.info(strings[88])
    localApplications.forEach { entry ->
      // Skip if it is detected, nothing to enforce
      if (entry.isDetected) return@forEach

      val localItem = entry.localItem
      // HIDDEN keeps these per-tool slots out of view.
      val handle = pending.subscribe(localItem, strings[187], ActionProgress.ProgressType.HIDDEN)
        ?: run {
          Logger.error(strings[159] + localItem + strings[64])
          return@forEach
        }

      // The directory is only logged.
      val dir = entry.localItem.applicationDir
      Logger.debug(strings[182] + dir)

      // notifyApplication already catches each handler's throw, so onFailure sees only what
      // escapes it; the slot is closed on both outcomes.
      runCatching {
        notifyApplication { it.updateOSLinks(localItem) }
        Logger.debug(strings[192] + localItem)
      }.onSuccess {
        Logger.debug(strings[43])
        handle.close()
      }.onFailure {
        Logger.error(it, strings[83] + localItem + it.message)
        Logger.debug(strings[153])
        handle.close()
      }
    }

    Logger.info(strings[44])
  }

  /**
   * Installs a feed item outside the model under an indeterminate progress, then sets its
   * channel's filter against ApplicationMajorVersion.MAX with automatic install off. Failures are
   * logged and shown but not rethrown; the feed is refreshed and the progress closed in finally.
   */
  override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {

    val item = InstallItem(null, feedItem, null)

    val progress = progressManager.createProgress(getI18n().tr(messages[127]), ActionProgress.ProgressType.INDETERMINATE)

    try {

      // Failures of doInstallItem and of initChannelSettings both land in the catch below.
      val localItem = doInstallItem(item, progress)

      val stableVersion = ApplicationMajorVersion.MAX
      initChannelSettings(localItem, stableVersion, installAutomatically = false)

    } catch (e: Throwable) {

      val message = e.message ?: i18n.tr(strings[194])
      Logger.error(message)
      notifications.showErrorMessage(message)

    } finally {
      locals.updateLocalFeed()
      progress.close()
    }
  }

  /**
   * Writes the auto-update flag into the settings of each channel in the local installed feed, one
   * channel after another.
   */
  suspend fun setAutoUpdateAllTools(autoUpdate: Boolean) {

    for (channel in locals.localInstalledFeed) {
      settings.updateSettings(channel.channel, forChannelAutoUpdate(autoUpdate))
    }
  }

  /**
   * Builds the channel filter from the installed item and stores it with the auto-install flag.
   * When stableVersion is higher than the item's major version, the filter's setting for that
   * major version is toggled. Example: an entry whose root item is major version 5 gets a build of
   * version 4 installed: 5 > 4, so version 4 is toggled; an installed 5 toggles nothing.
   */
  suspend fun initChannelSettings(
    installedItem: LocalFeedItem,
    stableVersion: ApplicationMajorVersion,
    installAutomatically: Boolean,
  ) {
    val version = installedItem.feedItem.majorVersion

    val localApplicationsFilter = LocalApplicationsFilter.fromFeedItem(installedItem.feedItem)
    // Strictly greater: equal versions toggle nothing.
    if (stableVersion > version) {
      localApplicationsFilter.toggleVersionFilter(version)
    }

    // The rest of the channel settings is kept; only filter and installAutomatically change.
    settings.updateSettings(installedItem.channel) {
      it.copy(
        filter = localApplicationsFilter.toFilterInSettings(),
        installAutomatically = installAutomatically
      )
    }
  }

  /**
   * Accepts every URI; handle decides what to do with it.
   */
  override fun canHandle(uri: URI): Boolean {
    val check = true
    return check
  }

  /**
   * Opens a protocol URI in a matching local tool: it waits for detection, rejects calls that
   * isDDoSAttack flags, picks the tool by the URI's host and optional project, and then starts it
   * with a project, with the URI itself, or not at all. Each outcome past the throttle records an
   * extension usage event, except the action that only logs.
   */
  override suspend fun handle(uri: URI) {
    // Waits for the first detection pass so detected tools are in the model before matching.
    locals.awaitInitialDetection()

    // A flagged call is only logged; the user sees nothing.
    if (isDDoSAttack()) {
      Logger.warn(messages[202] + uri)
      return
    }

    Logger.info(messages[239] + uri)

    // Two query parameters decide the rest: one carries a VCS URI, the other a project name.
    val parameters = uri.parseQuery()
    val vcsUri = parameters[messages[201]]
    // getProtocol gets an empty string when the URI has no VCS parameter.
    val protocol = getProtocol(vcsUri ?: "")

    // A project whose VCS info matches the parameter is opened directly below.
    val matchingProject = if (vcsUri == null) null else projectsManager.getProjectByVcsInfo(
      VcsInfo(vcsUri)
    )

    // For statistics, a project-name parameter counts as Navigate with no project name; otherwise
    // the call counts as Project with one of two values, depending on whether a project matched.
    val (extension, projectName) =
      if (parameters[messages[128]] != null) {
        Extension.Navigate to null
      } else {
        Extension.Project to (if (matchingProject != null) messages[6] else messages[212])
      }

    val counterApplicationType: String
    val localEntry: ApplicationManagerModelLocalEntry
    try {
      // the first label of the host selects the product
      val product = uri.host.split(".")[0]

      // The project-name parameter wins over the matched project's name. A URI with no host fails
      // at split and is reported by the catch below like any other lookup failure.
      localEntry = getActivateApplicationByURL(uri, product, parameters[messages[128]] ?: matchingProject?.name)
      counterApplicationType = localEntry.localItem.feedItem.applicationType
    } catch (t: Throwable) {
      // A failed lookup records the event under a fixed application type from the table, since no
      // tool was found.
      Logger.warn(t, messages[99] + uri + " ${t.message}")
      statisticsManager.event_ExtensionUsage(messages[61], extension, protocol, projectName, isSuccessful = false)
      notifications.showErrorMessage(getI18n().tr(messages[28], uri, t.message))
      return
    }

    // Example: path /abc/def splits into ["", "abc", "def"], so the action is abc; an empty path
    // gives an empty action.
    val path = uri.path.split("/")
    val action = if (1 < path.size) path[1] else ""
    // One action value only logs and returns once the tool has been found, starting nothing.
    if (action == messages[47]) {
      Logger.info(messages[23])
      return
    }

    try {
      val action = locals.run(localEntry.localItem)

      // A matching project wins; a VCS parameter with no recognised protocol goes to errorResult,
      // and any throw from it is handled by the catch below; anything else hands the full URI to
      // the tool.
      when {
        matchingProject != null -> {
          action.startActivateProject(matchingProject.fullPath)
          statisticsManager.event_ExtensionUsage(
            counterApplicationType,
            extension,
            protocol,
            projectName,
            isSuccessful = true
          )
        }

        vcsUri != null && protocol == null -> {
          errorResult(messages[214])
        }

        else -> {
          action.startActivateProtocol(uri.toString())
          statisticsManager.event_ExtensionUsage(
            counterApplicationType,
            extension,
            protocol,
            projectName,
            isSuccessful = true
          )
        }
      }
      Logger.info(messages[27] + uri)
    } catch (e: Throwable) {
      // Failures while starting, from locals.run too, are shown with the tool's name and recorded
      // as unsuccessful.
      Logger.warn(messages[66] + uri + messages[70] + e.message)

      notifications.showErrorMessage(
        getI18n().tr(messages[174], localEntry.localItem.feedItem.presentableFullNameAndVersion, e.message)
      )
      statisticsManager.event_ExtensionUsage(counterApplicationType, extension, protocol, projectName, isSuccessful = false)
    }
  }

    // Flags activations that come too soon after the previous one and backs off the next allowed time.
    private fun isDDoSAttack(): Boolean {
        // Example: on the first call lastActivatedAt is the epoch, so neither warn nor tooEarly
        // holds and the call passes, with the next window set to 2000 ms plus up to 7999 ms. A
        // call 500 ms later sets warn, since it came within 1000 to 1099 ms, and is rejected. A
        // call 1500 ms after the last sets tooEarly but not warn, and is rejected only once more
        // than three such calls have been counted.
        val now = Instant.now()
        val isVisible = ApplicationHandler.flowGuard()
        // A fresh Random per call gives the gap 0 to 99 ms of jitter.
        val warn = lastActivatedAt.plusMillis(criticalGapMs + Random().nextInt(100)).isAfter(now)
        val tooEarly = lastActivatedAt.plusMillis(timeToNextActivationMs).isAfter(now)
        if (tooEarly) {
            suspiciousCalls++
        }
        // The count is cleared after a quiet stretch longer than five windows, when the call is
        // not early or flowGuard returned non-null. Example: a 3000 ms window clears it after more
        // than 15000 ms of quiet.
        if ((!tooEarly || isVisible != null) && lastActivatedAt.plusMillis(timeToNextActivationMs * 5).isBefore(now)) {
            suspiciousCalls = 0
        }
        // && binds tighter than ||, so warn alone makes an attack.
        val isAttack = warn || tooEarly && suspiciousCalls > 3
        // Set on every call, accepted or rejected, so the window stays anchored to the latest
        // call.
        lastActivatedAt = now
        // An accepted call sets the next window to 2000 to 9999 ms; a rejected one doubles the
        // window, capped at 7,200,000 ms, and adds up to 999 ms. Example: 3000 ms becomes 6000 ms
        // plus jitter.
        timeToNextActivationMs = if (!isAttack) criticalGapMs * 2 + Random().nextInt(8000) else min(
            2 * timeToNextActivationMs, 7200000L
        ) + Random().nextInt(
            1000
        )
        return isAttack
    }

    /**
     * Runs block for each activation handler in list order; a handler's throw is logged with its
     * name and does not stop the next one. When flowGuard returned non-null, the loop returns
     * after the first handler.
     */
    suspend fun notifyApplication(block: suspend (ApplicationHandler) -> Unit) {
        val isVisible = ApplicationHandler.flowGuard()
        activationHandlers.forEach {
            try {
                block(it)
            } catch (ex: Throwable) {
                org.tinylog.kotlin.Logger.warn(ex, "${it.name}${messages[18]}${ex.message}")
            }
            if (isVisible != null) return
        }
    }

    /**
     * Installs an item into its own channel or a newly allocated one under a slot from pending,
     * and returns the installed local item. Unless updateFromSupersededBuild is set, the channel
     * joins the local ordering before the install and leaves it again if the install throws, and
     * handlers hear handleAppInstalled. Post-install steps then run and a success message is
     * shown; a required step that throws leaves the install in place and propagates.
     */
    private suspend fun doInstallItem(
        installItem: InstallItem, progress: ActionProgress, updateFromSupersededBuild: Boolean = false
    ): LocalFeedItem {
        val isVisible = ApplicationHandler.flowGuard()
        Logger.info(messages[12] + installItem.toDebugString())

        installItem.channel?.let { channel ->
            Logger.warn(messages[146] + installItem.remoteItem.applicationType + messages[242] + channel.channelId)
        }


        // The channel is allocated before the slot is taken.
        val channel = installItem.channel ?: locals.allocNewChannel(installItem, progress)
        // A missing slot goes to errorResult with the item's name.
        val installProgress = pending.subscribe(installItem, channel, progress) ?: return errorResult(
            messages[227] + installItem.remoteItem.presentableFullNameAndVersion + messages[162]
        )

        Logger.debug(messages[215] + installItem)


        // The channel is appended to the local ordering before installing; a superseding update
        // skips this, since updateApplication puts the new id at the old entry's position.
        if (!updateFromSupersededBuild) {
            settingsManager.settings.update {
                it.copy(ordering = it.ordering.copy(local = it.ordering.local + channel.toApplicationIdAndChannel()))
            }
        }


        // install's pair is cut to its first element, the new item.
        val installedItem = try {
            locals.install(installItem, channel, installProgress, activationHandlers).first
        } catch (ex: Throwable) {
            if (!updateFromSupersededBuild) {

                Logger.info(messages[136])

                settingsManager.settings.update {
                    // Rebuilds the ordering without the failed channel. Example with a null
                    // flowGuard: [A, C, B] without C becomes [A, B]; with a non-null one the loop
                    // stops after the first kept id and gives [A].
                    val local = ArrayList<ApplicationIdAndChannel>()
                    for (id in it.ordering.local) {
                        if (id == channel.toApplicationIdAndChannel()) continue
                        local.add(id)
                        if (isVisible != null) break
                    }
                    it.copy(ordering = it.ordering.copy(local = local))
                }

            }
            // The install's exception reaches the caller unchanged once the ordering is restored.
            throw ex
        }



        Logger.debug(messages[155] + installItem + messages[11])


        // A superseding update tells handlers itself through onApplicationUpdated instead.
        if (!updateFromSupersededBuild) {
            notifyApplication {
                it.handleAppInstalled(installedItem, progress)
            }
        }
        // onAppInstalled runs for superseding updates too, unlike the handler notice above.
        localApplicationsActiveHandler.onAppInstalled(installedItem)

        // Post-install steps run for every install, superseding ones included.
        applyPostInstallStep(installedItem, progress)

        val name = installItem.remoteItem.presentableFullNameAndVersion

        // One application type gets its own success text; others get the common one.
        notifications.showInfoMessage(
            if (installItem.remoteItem.applicationType == messages[93]) i18n.tr(
                messages[225], name
            ) else i18n.tr(messages[104], name)

        )


        return@doInstallItem installedItem
    }

    /**
     * Returns the first entry, in list order, with an activation host equal to host ignoring case
     * and whose channel is not installing; entries with no activation or hosts are passed over.
     * With a non-null flowGuard only the first host of the first entry that has hosts is checked.
     */
    private fun findActivationItemByHost(
        items: List<ApplicationManagerModelLocalEntry>, host: String
    ): ApplicationManagerModelLocalEntry? {
        val isApp = ApplicationHandler.flowGuard()
        for (it in items) {
            val item = it.localItem
            val activation = item.feedItem.activation ?: continue
            for (entryHost in activation.hosts ?: continue) {
                if (host.equals(entryHost, true) && !item.channel.isInstalling()) return it

                if (isApp != null) return null
            }
            if (isApp != null) return null
        }
        return null
    }

    /**
     * Chooses the tool for a protocol URI. Default open tools of projects named projectName come
     * first in the list, then every local entry, so an entry can appear twice. The host match
     * decides; a match that is the first listed project default is returned as is, otherwise an
     * entry that dominates the match's type replaces it. Example: project P opens in X by default
     * and the host matches X, so X is returned even if Y dominates X's type.
     */
    fun getActivateApplicationByURL(
        uri: URI, matchHost: String, projectName: String?
    ): ApplicationManagerModelLocalEntry {
        val isVisible = ApplicationHandler.flowGuard()
        val items = mutableListOf<ApplicationManagerModelLocalEntry>()

        if (projectName != null) {
            val model = modelHolder.model

            for (project in projectsManager.projects) {
                if (project.name == projectName) {
                    // defaultOpenItemKey yields the application type and channel id passed to
                    // findLocalEntry; with a non-null flowGuard only the first matching project
                    // with a local entry is taken.
                    val (uuid, value) = project.defaultOpenItemKey
                    val openArgItem = model.findLocalEntry(uuid, value)
                    if (openArgItem != null) {
                        items.add(openArgItem)
                        if (isVisible != null) break

                    }
                }
            }
        }

        // Every local entry follows, whether or not it was already added above.
        items.addAll(modelHolder.model.localEntries)

        // No entry matching the host goes to errorResult, which names the host.
        val item = findActivationItemByHost(items, matchHost) ?: errorResult(
            messages[161] + matchHost + "'"
        )

        Logger.debug(messages[199] + uri + messages[181] + item.localItem)

        // items is not empty here, since the match was found in it.
        val firstItem = items[0]
        if (projectName != null && firstItem == item) return item

        // Only the first dominating entry is used.
        val dominating = findDominatingActivationItem(items, item.applicationType)

        if (dominating.isNotEmpty()) {
            val dom = dominating[0]

            Logger.debug(messages[220] + dom.localItem)

            return dom
        }


        return item
    }

    /**
     * Hands the removal to locals with a callback that tells the handlers about the removed build;
     * when the callback runs is up to locals.
     */
    private suspend fun removeBuild(remove: LocalFeedItem, lifetime: ActionProgress) {
        locals.removeBuild(remove, lifetime) {
            notifyApplication { handler -> handler.onRemoveBuild(remove) }
        }
    }

    private suspend fun runUninstallAction(
        localItem: LocalFeedItem,
        actionProgress: ActionProgress
    ) {
        locals.uninstall(localItem, actionProgress)
    }

    /**
     * The install dirs purgeOldVersions keeps arrive as paths and are turned into Files; each item
     * passed to the callback is announced to the handlers.
     */
    private suspend fun runCleanUpAction(
        removeRemote: List<LocalFeedItem>,
        customFolders: List<String>,
        actionProgress: ActionProgress
    ) {

        locals.cleanUp(removeRemote, actionProgress, customFolders.map { File(it) }) { item ->
            notifyApplication { handler -> handler.onCleanUp(item) }
        }

    }

    /**
     * Installs an update into the entry's own channel and returns the new local item, or null when
     * the install throws. Statistics mark the start and one of three end results, and errors are
     * shown only for non-automatic updates. After success the channel settings, handlers, the
     * active handler and post-install steps follow, and a throw from these is not caught here.
     */
    suspend fun doUpdateApplication(local: ApplicationManagerModelLocalEntry, installItem: InstallItem, lifetime: ActionProgress, isAutoUpdate: Boolean, isUpdateAll: Boolean = false): LocalFeedItem? {
        // The start event is inside the try, so a throw from it also takes the failure path.
        val result = try {
            val id = lifetime.idForFUS()
            val appName = local.localItem.applicationType
            val appVersionBeforeUpdate = local.rootItem.build
            val appVersionTarget = installItem.remoteItem.build

            statisticsManager.event_UpdateTool(
                strings[49],
                id,
                appName,
                appVersionBeforeUpdate,
                appVersionTarget,
                isUpdateAll = isUpdateAll,
                isAutoUpdate = isAutoUpdate
            )
            locals.install(installItem, local.channel, lifetime, activationHandlers)
        } catch (throwable: Throwable) {
            // A cancelled update is recorded with its own result value and shows nothing.
            when {
                lifetime.state.value.isCanceled -> {
                    val id = lifetime.idForFUS()
                    val appName = local.localItem.applicationType
                    val appVersionBeforeUpdate = local.rootItem.build
                    val appVersionTarget = installItem.remoteItem.build

                    statisticsManager.event_UpdateTool(
                        strings[234],
                        id,
                        appName,
                        appVersionBeforeUpdate,
                        appVersionTarget,
                        strings[206],
                        isUpdateAll,
                        isAutoUpdate
                    )
                }
                else -> {
                    val id = lifetime.idForFUS()
                    val appName = local.localItem.applicationType
                    val appVersionBeforeUpdate = local.rootItem.build
                    val appVersionTarget = installItem.remoteItem.build

                    statisticsManager.event_UpdateTool(
                        strings[234],
                        id,
                        appName,
                        appVersionBeforeUpdate,
                        appVersionTarget,
                        strings[140],
                        isUpdateAll,
                        isAutoUpdate
                    )

                    Logger.error(strings[240] + throwable.message)
                    // Automatic updates fail quietly, leaving only the log and the event.
                    if (!isAutoUpdate) {
                        notifications.showErrorMessage(throwable.message ?: i18n.tr(strings[194]))
                    }
                }
            }
            // Returns from the method, not only from the try expression.
            return null
        }

        // install returns a pair: the new item, and a second value used here only as text for the
        // success event.
        val localFeedItem = result.first

        val localUpdate = result.second

        Logger.debug(strings[155] + installItem + strings[9])
        settings.updateSettings(localFeedItem.channel) { channelSettings -> channelSettings.updatedFor(installItem) }
        notifyApplication { handler -> handler.onUpdate(localFeedItem, local) }

        localApplicationsActiveHandler.onAppUpdate(localFeedItem)
        // Post-install steps run after the handlers and the active handler have heard of the
        // update; a required step that throws ends the method before the success event and
        // message.
        applyPostInstallStep(localFeedItem, lifetime)

        statisticsManager.event_UpdateTool(
            strings[234],
            lifetime.idForFUS(),
            local.localItem.applicationType,
            local.rootItem.build,
            installItem.remoteItem.build,
            strings[236],
            isUpdateAll,
            isAutoUpdate,
            localUpdate.toString()
        )
        val updateCompletedMessage = i18n.tr(strings[16], installItem.remoteItem.presentableFullNameAndVersion)
        notifications.showInfoMessage(updateCompletedMessage)

        return localFeedItem
    }

  /**
   * Updates a detected tool by installing the new build through doInstallItem, then storing the
   * updated filter in the new item's channel settings. Returns the installed item, or null when
   * the install throws; a cancelled install records only its event, others also show the error.
   * The local feed is refreshed in finally.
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
      // apply runs on the installed item, so feedItem and channel inside refer to it, not to
      // installItem.
      doInstallItem(
        installItem,
        progress
      ).apply {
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
      // Logged before the cancelled check, so cancellations are logged as errors too.
      Logger.error(e, strings[216])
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
        notifications.showErrorMessage(e.message ?: i18n.tr(strings[194]))
      }
      null
    } finally {
      locals.updateLocalFeed()
    }
  }

  /**
   * Uninstalls an entry: before-uninstall steps, a started notice, the uninstall itself, removal
   * of the entry from the tools ordering, statistics and a finished notice. With
   * updateFromSupersededBuild set no uninstall statistics are recorded; updateApplication removes
   * a replaced tool this way.
   */
  private suspend fun doUninstallApplication(
    local: ApplicationManagerModelLocalEntry,
    progress: ActionProgress,
    updateFromSupersededBuild: Boolean = false
  ) {
    val app = local.localItem
    // A required before-uninstall step that throws ends the method before any handler is told.
    applyBeforeUninstallStep(app, progress)
    notifyApplication { handler -> handler.onUninstallStarted(app) }
    try {
      // A failed uninstall is logged, recorded unless superseded, shown and then passed to
      // errorResult.
      runUninstallAction(app, progress)
    } catch (e: Throwable) {
      Logger.warn(e, "${strings[60]}${local.rootItem.presentableFullNameAndVersion} ${e.message}")
      if (!updateFromSupersededBuild) {
        statisticsManager.event_UninstallTool(
          local.applicationType,
          local.rootItem.build,
          strings[178],
          local.isDetected
        )
      }
      notifications.showErrorMessage(e.message ?: i18n.tr(strings[196], local.rootItem.presentableFullNameAndVersion))
      errorResult(e.message ?: "${strings[60]}${local.rootItem.presentableFullNameAndVersion}")
    }
    // Detected entries are taken out of the manual ordering, installed ones out of the local
    // ordering, which is the list doInstallItem appends to.
    settingsManager.settings.update { oldSettings ->
      val toUninstallId = ApplicationIdAndChannel(local.applicationType, local.channelId)
      if (local.isDetected) {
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
    // The success event follows the ordering change.
    if (!updateFromSupersededBuild) {
      statisticsManager.event_UninstallTool(
        local.applicationType,
        local.rootItem.build,
        strings[176],
        local.isDetected
      )
    }
    notifyApplication { handler -> handler.onUninstallFinished(app) }
    localApplicationsActiveHandler.onAppRemoved(app)
  }

  /**
   * Step settings come from the channel's afterInstallStepSettings; a channel without settings
   * gives an empty map, and then no step is skipped by settings.
   */
  private suspend fun applyPostInstallStep(item: LocalFeedItem, progress: ActionProgress) {
    val settings = this.settings.loadChannelSettings(item.channel)?.afterInstallStepSettings ?: emptyMap()
    val postInstallSteps = item.feedItem.postInstallSteps
    applyAdditionalInstallSteps(InstallStage.Install, postInstallSteps, settings, progress, item)
  }

  private suspend fun applyBeforeUninstallStep(item: LocalFeedItem, progress: ActionProgress) {
    // Same as the install stage, reading beforeUninstallStepSettings instead.
    val settings = this.settings.loadChannelSettings(item.channel)?.beforeUninstallStepSettings ?: emptyMap()
    val beforeUninstallSteps = item.feedItem.beforeUninstallSteps
    applyAdditionalInstallSteps(InstallStage.Uninstall, beforeUninstallSteps, settings, progress, item)
  }

  /**
   * Runs each additional step in order: a step can be skipped by settings, handlers may rewrite
   * it, and its commands then run one after another. Each step gets a fresh temp dir, deleted in
   * finally, and a dump dir under the logs directory that is kept. A throw from a handler or a
   * command propagates only when the step is required; otherwise a handler's throw skips the
   * step's commands and a command's throw moves on to the next command.
   */
  private suspend fun applyAdditionalInstallSteps(
    stage: InstallStage,
    steps: List<AdditionalInstallStep>,
    stepsSettings: Map<String, AdditionalStepSettings>,
    progress: ActionProgress,
    item: LocalFeedItem
  ) {
    steps.forEach {
      var currentInstallStep = it

      // Example: settings {s1: enabled = true} run step s1 even when its own flag is false, and
      // settings {s1: enabled = false} skip it.
      val stepSettings = stepsSettings[it.id]

      // Only steps named in the settings can be skipped; a null entry falls back to the step's own flag
      if (stepsSettings.containsKey(it.id) && !(stepSettings?.enabled ?: it.enabled)) {
        Logger.info("$stage${strings[132]}${it.id}${strings[173]}${if (it.enabled) strings[103] else strings[40]}")
        return@forEach
      }

      // A visible step replaces the progress text with its message.
      if (it.progress.visible) {
        progress.update(it.progress.message, false)
      }

      val tempDir = Files.createTempDirectory(strings[217]).toFile()
      // The dump dir name is a table prefix, the progress id and a dash, then the date as eight
      // digits, a dash and the time as six digits.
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

      // The dump dir is created and kept after the step; only tempDir is deleted.
      val dumpDir = logsDirectory / currentDate
      dumpDir.mkdirs()
      Logger.info("${strings[94]}$dumpDir${strings[68]}${it.id}")
      var proceed = true
      // Handlers rewrite the step in list order, each seeing the previous result. After a throw on
      // an optional step, proceed stays false and the remaining handlers still run.
      activationHandlers.forEach { h ->
        try {
          currentInstallStep = h.processInstallStep(stage, item, currentInstallStep, tempDir, dumpDir)
        }
        catch (e: Throwable) {
          Logger.error("${strings[48]}${e.message}")
          proceed = false
          // required is read from the step as rewritten so far.
          if (currentInstallStep.required) {
            throw e
          }
        }
      }

      try {
        // A step a handler failed on runs no commands, but the cleanup in finally still runs.
        if (!proceed) {
          Logger.warn("${strings[121]}${currentInstallStep.id}${strings[163]}")
          return@forEach
        }
        currentInstallStep.getCommands().forEach { c ->
          var currentCommand = c
          // Each command is rewritten by every handler in order.
          activationHandlers.forEach { h ->
            currentCommand = h.processInstallStepCommand(stage, item, currentInstallStep, currentCommand, tempDir, dumpDir)
          }
          try {
            // Arguments are filled from two placeholder values: the user's home path and this
            // step's temp path.
            val args : List<String> = currentCommand.getArguments(mapHomeAndTemp(tempDir.path))
            // An empty executable starts the tool itself with the arguments; otherwise the named
            // program runs and is awaited, a relative path being resolved against the application
            // dir, which is also its working dir.
            if(currentCommand.executable.isEmpty()) {
              locals.run(item).start(args, true, true, currentCommand.additionalEnvironmentVariables.toMutableMap())
            } else {
              Processes.executeProcessAndWait(File(currentCommand.executable).run { if(isAbsolute) this else  item.applicationDir.resolve(this) }, args, item.applicationDir, currentCommand.additionalEnvironmentVariables.toMutableMap())
            }
          } catch(e : Throwable) {
            Logger.info("${strings[207]}${currentInstallStep.id} ${e.message}")
            // An optional step's failed command is logged, and the next command runs.
            if(currentInstallStep.required)
              throw e
          } finally {
            // Command cleanup runs after each command, whether it succeeded, failed quietly or is
            // about to rethrow.
            activationHandlers.forEach { h -> h.cleanupInstallStepCommand(stage, item, currentInstallStep, currentCommand, tempDir, dumpDir) }
          }
        }
      } finally {
        // Handler cleanups run before the temp dir is deleted, so they can still read it.
        activationHandlers.forEach { h -> h.cleanupInstallStep(stage, item, currentInstallStep, tempDir, dumpDir) }
        tempDir.deleteRecursively()
      }
    }
  }

  /**
   * Keys come from the string table; the values are the home dir and the given temp path.
   */
  private fun mapHomeAndTemp(tempPath: String): Map<String, String> =
    mapOf(
      strings[91] to StandardPaths.home.absolutePath,
      strings[10] to tempPath
    )

  /**
   * Updates one installed application. An item of the same application type is updated in place;
   * an item of another type is installed next to the old one, which is then uninstalled. Errors
   * are only recorded in the statistics. The local feed is refreshed, the progress handle is closed
   * and listeners are told about the new item on every path.
   */
  internal suspend fun updateApplication(
    local: ApplicationManagerModelLocalEntry,
    installItem: InstallItem,
    lifetime: ActionProgress,
    isAutoUpdate: Boolean,
    isUpdateAll: Boolean = false,
  ) {
    var updated: LocalFeedItem? = null
    try {
      try {
        Logger.debug(strings[79] + installItem)
        // Same type: doUpdateApplication records and shows its own install failures and leaves
        // updated null when one happens.
        if (installItem.remoteItem.applicationType == local.applicationType) {
          updated = doUpdateApplication(local, installItem, lifetime, isAutoUpdate)
        } else {
          statisticsManager.event_UpdateTool(
            strings[221],
            idForFUS(lifetime),
            local.localItem.applicationType,
            local.rootItem.build,
            installItem.remoteItem.build,
            isUpdateAll = isUpdateAll,
            isAutoUpdate = isAutoUpdate,
          )
          // Remember where the old entry stood so the new one takes its place in the ordering
          val orderingIndex = settingsManager.settings.value.getOrderingIndex(local.applicationType, local.channelId)
          // The superseded flag keeps doInstallItem from appending to the ordering and from
          // sending the install notice, since the old entry's position is reused below.
          updated = doInstallItem(installItem, lifetime, true)
          notifyApplication { listener -> listener.onApplicationUpdated(local, updated) }
          // The old channel's settings are copied to the new channel; without any, new settings
          // start from ApplicationMajorVersion.MAX and the app-wide auto-update flag.
          val channelSettings = settings.loadChannelSettings(local.channel)
          if (channelSettings != null) {
            Logger.info(strings[19])
            settings.saveChannelSettings(updated.channel, channelSettings)
          } else {
            initChannelSettings(
              updated,
              ApplicationMajorVersion.MAX,
              settingsManager.settings.value.tools.updateAllAutomatically,
            )
          }
          // The old tool is uninstalled with the superseded flag, so no uninstall statistics are
          // recorded, while its ordering id is still removed.
          doUninstallApplication(local, lifetime, true)
          settingsManager.settings.update { selfSettings ->
            val entry = ApplicationIdAndChannel(updated.applicationType, updated.channelId)
            val ordering = selfSettings.ordering.local.toMutableList()
            // Example: ordering [A, B, C] with B replaced; B's index is 1, the uninstall leaves
            // [A, C], and the new id N goes in at 1 for [A, N, C]. An index beyond the list's size
            // appends instead.
            if (ordering.size >= orderingIndex) {
              ordering.add(orderingIndex, entry)
            } else {
              ordering.add(entry)
            }
            selfSettings.copy(ordering = selfSettings.ordering.copy(local = ordering.toList()))
          }
          statisticsManager.event_UpdateTool(
            strings[218],
            idForFUS(lifetime),
            installItem.remoteItem.applicationType,
            local.rootItem.build,
            installItem.remoteItem.build,
            strings[236],
            isUpdateAll,
            isAutoUpdate,
          )
        }
      } catch (e: Throwable) {
        // Only the other-type path records a failure here, with different values for cancelled and
        // failed; a throw reaching here from the same-type path is dropped without an event.
        if (installItem.remoteItem.applicationType != local.applicationType) {
          if (!lifetime.state.value.isCanceled) {
            statisticsManager.event_UpdateTool(
              strings[234],
              idForFUS(lifetime),
              local.localItem.applicationType,
              local.rootItem.build,
              installItem.remoteItem.build,
              strings[140],
              isUpdateAll,
              isAutoUpdate,
            )
          } else {
            statisticsManager.event_UpdateTool(
              strings[234],
              idForFUS(lifetime),
              local.localItem.applicationType,
              local.rootItem.build,
              installItem.remoteItem.build,
              strings[138],
              isUpdateAll,
              isAutoUpdate,
            )
          }
        }
      }
    } finally {
      // Runs whatever happened: refresh, close the slot, then announce the new item, which starts
      // a purge through the init subscription.
      locals.updateLocalFeed()
      lifetime.close()
      if (updated != null) {
        emitOnApplicationUpdated(updated)
      }
    }
  }

  /**
   * Adds skipItem's build to the entry's filter, built from its current settings, and writes the
   * filter back to the channel. Failures in the filter, the settings write or the statistics call
   * are logged and not rethrown.
   */
  private suspend fun skipUpdate(local: ApplicationManagerModelLocalEntry, skipItem: RemoteFeedItem) {
    try {
      val localItem = local.localItem
      Logger.info(strings[90] + skipItem)
      val settingsMap = local.settings
      // The filter starts from the entry's settings in the model, not from a fresh load of the
      // channel settings.
      val filter = LocalApplicationsFilter.fromSettingsJSON(settingsMap)
      filter.skipUpdate(skipItem.build)
      val channel = localItem.channel
      settings.updateSettings(channel, filter::toSettingsJSON)

      // The statistics call is caught on its own so its failure is logged apart from the settings
      // write.
      try {
        statisticsManager.event_SkipUpdate(localItem.applicationType, local.rootItem.build, skipItem.build)
      } catch (t: Throwable) {
        Logger.error(t, strings[109])
      }

    } catch (t: Throwable) {
      Logger.error(t, strings[109])
    }
  }

  /**
   * Keyed by the full HTML text, which installApplication checks before a required install.
   */
  override suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
    storageManager.setLicenseAgreementAccepted(licenseAgreement.fullHtml)
  }

  // The calls of the window that other members above do under another name.
  override suspend fun checkForUpdates() = scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)

  /**
   * A null subitem lets findActivateItem choose what to open.
   */
  override suspend fun launchApplication(applicationType: String, channelId: String) =
    activateApplication(applicationType, channelId, null)

  /**
   * Launched in the manager's scope, so the call returns at once; errors are reported by the
   * update methods.
   */
  override fun update(entry: ApplicationManagerModelLocalEntryModel) {
    // Detected (manually installed) tools update through their own path, as the tool screen does.
    launch {
      if (entry.isDetected) updateLocalApplication(entry.feedItem.applicationType, entry.channelId)
      else updateApplication(entry.feedItem.applicationType, entry.channelId)
    }
  }

  // Repairs an installed tool the way refreshAfterLogin refreshes each one: every handler sets up its
  // links, scripts and integration for the tool again.
  override suspend fun repairApplication(applicationType: String, channelId: String) {
    // Re-runs the handlers' refresh for one tool under a cancellable progress. An unknown entry
    // only shows a message; otherwise the local feed is refreshed after use closes the progress,
    // also when no slot was given.
    val entry = modelHolder.model.findLocalEntry(applicationType, channelId)
    if (entry == null) {
      notifications.showErrorMessage(strings[188])
      return
    }
    progressManager.createProgress(entry.rootItem.presentableFullNameAndVersion, ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
      // A tool that another action holds is left alone.
      pending.subscribe(entry.localItem, progress) ?: return@use
      notifyApplication { handler -> handler.onApplicationRefresh(entry.localItem, progress) }
    }
    // Reached after return@use too, since that only leaves the block.
    locals.updateLocalFeed()
  }

  // Takes the entry out of the model the tools list is built from, touching no files: the next rebuild of the
  // model from the feeds lists the tool again.
  override suspend fun removeFromList(applicationType: String, channelId: String) {
    // Takes the same mutex as updateModel, so it cannot interleave with a rebuild. It emits the
    // JSON view directly rather than the model-updated signal, so that signal's statistics and
    // snackbar do not run.
    updateModelMutex.withLock {
      val model = modelHolder.model
      modelHolder.model = model.copy(localEntries = model.localEntries.filterNot { it.applicationType == applicationType && it.channelId == channelId })
      _state.emit(applicationStatuses)
    }
  }

  override suspend fun openInstallationFolder(applicationType: String, channelId: String) {
    val entry = modelHolder.model.findLocalEntry(applicationType, channelId)
    if (entry == null) {
      notifications.showErrorMessage(strings[188])
      return
    }
    openInFileManager(entry.localItem.installDir)
  }

  // Opens [path] in the system's file manager (OSIntegrationManager.openPath logs its own failures).
  override fun openInFileManager(path: String) {
    // Launched, so this returns before the path is opened.
    launch { statisticsManager.osIntegrationManager.openPath(path) }
  }

    companion object {
        private var decoderFlag = false
        private val decodedStrings: Array<String?>

        // Decodes the class's string table from length-prefixed chunks
        init {
            // Holds 243 slots filled in order; the loop takes each chunk's length from the
            // character before it and ends when the second segment runs out.
            val strings = arrayOfNulls<String>(243)
            var index = 0
            decoderFlag(false)
            var source = ""
            var length = ""
                .length
            var chunkLength = '\u0011'.code
            var offset = -1
            outer@ while (true) {
                var key = 98
                offset++
                var chunk = source.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decode(key, toChars(chunk))
                    when (stage) {
                        0 -> {
                            strings[index++] = decoded
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = source[offset].code
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            strings[index++] = decoded
                            offset += chunkLength
                            if (offset < length) {
                                chunkLength = source[offset].code
                                continue@outer
                            }
                            source = ""
                            length = ""
                                .length
                            chunkLength = '\u0003'.code
                            offset = -1
                        }
                    }
                    key = 93
                    offset++
                    chunk = source.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            decodedStrings = strings
        }

        // String tables of the members above, looked up by index (the class's one table).
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> get() = decodedStrings as Array<String>
        /**
         * messages is the same array as strings, not a second table.
         */
        private val messages: Array<String> get() = strings

        // The table's literal is left as it stands and these two decode nothing: the strings are hidden on purpose.
        private fun toChars(s: String): CharArray = s.toCharArray()
        private fun decode(key: Int, chars: CharArray): String = String(chars)

        private fun decoderFlag(value: Boolean) {
            decoderFlag = value
        }

        private var stateFlag: Boolean = false
        var controlFlag: Boolean = false
        private var flag: Boolean = false
        private var predicateFlag : Boolean = false
        var xmlFlag: Boolean = false
        private var flowFlag: Boolean = false

        // The names other files read and write these flags under.
        @JvmStatic fun getStateFlag() = stateFlag
        /**
         * Plain get and set pairs; getGuardFlag and setGuardFlag go through isGuardSet and
         * setGuard on guardFlag.
         */
        @JvmStatic fun setStateFlag(value: Boolean) { stateFlag = value }
        @JvmStatic fun getGuardFlag() = isGuardSet()
        @JvmStatic fun setGuardFlag(value: Boolean) = setGuard(value)
        @JvmStatic fun getFlowFlag() = flowFlag
        @JvmStatic fun setFlowFlag(value: Boolean) { flowFlag = value }
        // NativeApi, ApplicationManagerModelLocalEntry and ToolboxEntry take their ordinary branch when these are true.
        @JvmStatic fun flowFlag() = !flowFlag
        /**
         * flowFlag(), flowCheck() and isFlowMarked() return the negation of flowFlag, while
         * getFlowMarker() and isMarkerValid() return it as is; with the default false the first
         * three give true and the last two false.
         */
        @JvmStatic fun flowCheck() = !flowFlag
        @JvmStatic fun isFlowMarked() = !flowFlag
        @JvmStatic fun getFlowMarker() = flowFlag
        @JvmStatic fun isMarkerValid() = flowFlag

        // The stage and result values of the statistics events, as the install's events use them: started,
        // finished, succeeded, failed.
        internal fun eventValues() = listOf(strings[49], strings[234], strings[236], strings[140])

    private var guardFlag = false

    @JvmStatic
    fun setGuard(value: Boolean) {
      guardFlag = value
    }

    @JvmStatic
    fun isGuardSet(): Boolean {
      return guardFlag
    }

    /**
     * Returns the negation of guardFlag.
     */
    @JvmStatic
    fun isGuardClear(): Boolean {
      if (!isGuardSet()) {
        return true
      }
      return false
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
      throw thrown as T
    }

    // Returns the entries whose activation lists the given application type among the types it dominates.
    fun findDominatingActivationItem(
      items: List<ApplicationManagerModelLocalEntry>,
      applicationType: String
    ): List<ApplicationManagerModelLocalEntry> {
      // Matches the application type against each entry's dominates list ignoring case and keeps
      // list order; when loadImpls returns non-null, it returns right after the first match.
      // Callers here use only the first element.
      val result: MutableList<ApplicationManagerModelLocalEntry> = ArrayList()

      for (item in items) {
        val activation = item.localItem.feedItem.activation
        if (activation?.dominates?.any { applicationType.equals(it, ignoreCase = true) } == true) {
          result.add(item)
          if (ApplicationHandler.loadImpls() != null) return result
        }
      }
      return result
    }

    private fun toMaskedChars(s: String): CharArray {
      val result = s.toCharArray()
      if (result.size < 2) result[0] = (result[0].code xor 0x22).toChar()
      return result
    }

    private fun decodeMaskedString(seed: Int, result: CharArray): String {
      var key: Int
      for (index in result.indices) {
        when (index % 7) {
          0 -> key = 37
          1 -> key = 58
          2 -> key = 96
          3 -> key = 18
          4 -> key = 30
          5 -> key = 106
          else -> key = 34
        }

        result[index] = (result[index].code xor (seed xor key)).toChar()
      }
      return String(result).intern()
    }

    private fun toXorChars(s: String): CharArray {
      val result = s.toCharArray()
      if (result.size < 2) result[0] = (result[0].code xor 0x20).toChar()
      return result
    }

    private fun decodeString(seed: Int, result: CharArray): String {
      var key: Int
      for (index in result.indices) {
        when (index % 7) {
          0 -> key = 12
          1 -> key = 88
          2 -> key = 19
          3 -> key = 33
          4 -> key = 106
          5 -> key = 46
          else -> key = 32
        }

        result[index] = (result[index].code xor (seed xor key)).toChar()
      }
      return String(result).intern()
    }

    private val lookupStrings = run {
      val strings = arrayOfNulls<String>(2)
      val xorStr = ""
      var i0 = 0

      run {
        var i2 = 15
        var i1 = -1
        while (true) {
          i1++
          strings[i0++] = decodeString(5, toXorChars(xorStr.substring(i1, i1 + i2)))
          i1 += i2
          if (i1 >= "".length) break
          i2 = xorStr[i1].code
        }
      }

      strings
    }
    }
}

// The handler events the members above announce, under the names they call them: each is one of
// ApplicationHandler's events (the lambda files beside this one show which).
private suspend fun ApplicationHandler.handleAppInstalled(item: LocalFeedItem, progress: ActionProgress) = onApplicationInstalled(item, progress)
/**
 * onUpdate and onApplicationUpdated take their arguments in opposite order, but both call
 * onApplicationChanged with the new item first and the previous entry's local item second.
 */
private suspend fun ApplicationHandler.onUpdate(item: LocalFeedItem, previous: ApplicationManagerModelLocalEntry) = onApplicationChanged(item, previous.localItem)
private suspend fun ApplicationHandler.onApplicationUpdated(previous: ApplicationManagerModelLocalEntry, item: LocalFeedItem) = onApplicationChanged(item, previous.localItem)
private suspend fun ApplicationHandler.onRollback(rollback: LocalFeedItem, current: LocalFeedItem) = applicationChangedOnRollback(rollback, current)
/**
 * Downgrade and build removal are passed through small handler objects run against the handler;
 * the other events call an ApplicationHandler member directly.
 */
private suspend fun ApplicationHandler.downgradeFinished(installed: LocalFeedItem, previous: LocalFeedItem) = DowngradeApplicationHandler(installed, previous).execute(this)
private suspend fun ApplicationHandler.onRemoveBuild(item: LocalFeedItem) = RemoveBuildHandler(item).execute(this)
private suspend fun ApplicationHandler.onCleanUp(item: LocalFeedItem) = removeCleanedUpApplication(item)
private suspend fun ApplicationHandler.onUninstallStarted(item: LocalFeedItem) = onApplicationBeforeUninstall(item)
private suspend fun ApplicationHandler.onUninstallFinished(item: LocalFeedItem) = onApplicationUninstalled(item)
private suspend fun ApplicationHandler.saveChannelSettingsNotice(item: LocalFeedItem) = refreshSavedChannelSettings(item)
private suspend fun ApplicationHandler.renameApplicationNotice(entry: ApplicationManagerModelLocalEntry) = refreshRenamedApplication(entry)
/**
 * updateOSLinks calls onApplicationRefresh with the item alone; repairApplication calls it with a
 * progress as well.
 */
private suspend fun ApplicationHandler.updateOSLinks(item: LocalFeedItem) = onApplicationRefresh(item)

// The jobs the members above start, under the names they call them.
private suspend fun installApplicationTask(entry: ApplicationManagerModelRemoteEntry, manager: ApplicationManagerImpl) =
  InstallApplicationSync(entry, manager).execute()

/**
 * purgeOldVersions and the update-all jobs both forward a sub-progress through this.
 */
private suspend fun forwardSubProgress(progress: ActionProgress, subProgress: ActionProgress) =
  PurgeOldVersionsCoroutine(progress, subProgress).execute()

/**
 * Returns a job that does nothing when the item got no slot.
 */
private fun updateAllProgressJob(progress: ActionProgress, itemProgress: ActionProgress?): suspend () -> Unit =
  { if (itemProgress != null) forwardSubProgress(progress, itemProgress) }

// Detected tools take the local update, as update() sends them.
private fun updateAllItemJob(entry: ApplicationManagerModelLocalEntry, manager: ApplicationManagerImpl, item: InstallItem, itemProgress: ActionProgress?): suspend () -> Unit =
  {
    when {
      itemProgress == null -> {}
      // Detected entries go through updateDetectedApplication with their root build as the old
      // build; others through updateApplication as manual updates within an update-all run.
      entry.isDetected -> manager.updateDetectedApplication(item, itemProgress, entry.rootItem.build, true)
      else -> manager.updateApplication(entry, item, itemProgress, false, true)
    }
  }

/**
 * Applies the filter to the settings through DoUpdateLocalApplicationSettingsUpdater, given this
 * manager.
 */
private fun ApplicationManagerImpl.updateLocalApplicationSettings(settings: ChannelSettings, filter: LocalApplicationsFilter) =
  DoUpdateLocalApplicationSettingsUpdater(filter, this).invoke(settings)

// After an update a pinned major version follows the installed build (no change when none is pinned).
private fun ChannelSettings.updatedFor(item: InstallItem): ChannelSettings =
  copy(filter = filter.copy(version = filter.version?.let { item.remoteItem.majorVersion }))

/** Thrown when an installed tool could not be uninstalled; the message says why. */
class UninstallFailedException(message: String) : Exception(message)
