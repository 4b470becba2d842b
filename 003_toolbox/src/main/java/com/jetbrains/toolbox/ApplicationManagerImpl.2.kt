/*
 * Keeps one filtered application model and publishes a rendered status snapshot of it. Each
 * rebuild takes the current local and remote entries, filters them and stores the result in
 * modelHolder while updateModelMutex is held. It then fires emitOnModelUpdated, whose init handler
 * shows messages or records statistics and pushes a fresh ModelJson into the state flow. The init
 * block routes feed, channel-settings and settings changes into updateModel, and account log-ins
 * into a remote reload. Launch, install and license flows use onInstall and withLocalEntry, which
 * runs caller code on a chosen local entry under storage and locals shared locks with a progress
 * handler.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.getI18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.ToolFreshnessManager
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl
import com.jetbrains.toolbox.util.onChange
import java.net.URL
import java.nio.file.Files
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

/**
 * Caps how long an IDE_ACTIVATED refresh waits for the remote feed event; when it expires,
 * withTimeoutOrNull returns null and the refresh ends without the remote update.
 */
private const val IDE_REFRESH_TIMEOUT_MS = 500L

class ApplicationManagerImpl(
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
   * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope,
   * uncaught failures go to the logging handler, and the IO dispatcher suits the file and network
   * work launched here.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

  /**
   * Read-only view of _checkingForUpdates, which is declared further down the class.
   */
  override fun isCheckingForUpdates(): StateFlow<Boolean> = _checkingForUpdates

  /**
   * Exposed through getOnApplicationUpdated; the init block subscribes a silent purgeOldVersions
   * run to it.
   */
  private val emitOnApplicationUpdated = Signal<LocalFeedItem>()

  override fun getOnApplicationUpdated(): Slot<LocalFeedItem> {
    return emitOnApplicationUpdated
  }

  private val _checkingForUpdates = MutableStateFlow(false)

  /**
   * updateModel fires this after every rebuild, while still holding updateModelMutex, so
   * subscribers see the model just stored in modelHolder.
   */
  val emitOnModelUpdated = Signal<ModelUpdateReason>()

  override fun getOnModelUpdated(): Slot<ModelUpdateReason> {
    return emitOnModelUpdated
  }

  // Subscribe to model, feed and settings changes and start the background refresh tasks
  init {
    // Handler for every model rebuild. For USER_REQUEST it picks one message: with
    // defaultUpdatesCount 3 it uses the plural form with count 3. With 0 updates but local entries
    // present and updateManager.hasUpdate() true, it shows the manager-update text. Otherwise it
    // shows the no-updates text.
    getOnModelUpdated().invoke { updateReason ->
      val model = modelHolder.model
      statisticsManager.dumpPerformanceToLog()
      when (updateReason) {
        ModelUpdateReason.USER_REQUEST -> {
          notifications.showInfoMessage(
            if (model.defaultUpdatesCount > 0) {
              getI18n().trn(Strings.userRequestUpdatesSingular, Strings.userRequestUpdatesPlural,
                model.defaultUpdatesCount, model.defaultUpdatesCount)
            } else if (model.localEntries.isNotEmpty() && updateManager.hasUpdate()) {
              getI18n().tr(Strings.userRequestManagerUpdate)
            } else {
              getI18n().tr(Strings.userRequestNoUpdates)
            }
          )
        }
        ModelUpdateReason.LOCAL_FEED_UPDATED -> {
          statisticsManager.event_ToolsStatuses(model.localEntries)
        }

        ModelUpdateReason.REMOTE_FEED_UPDATED -> {
          statisticsManager.event_FleetAvailable(model.remoteEntries)
        }

        else -> {
        }
      }

      // Every reason, including ones the when ignores, ends by republishing a full status snapshot
      // built from the model just stored.
      _state.emit(getApplicationStatuses())
    }

    // Pending-action progress changes only re-render statuses; the model itself is not rebuilt.
    pending.onPendingProgressChanged.invoke { _ ->
      _state.emit(getApplicationStatuses())
    }
    // Each scheduled run refreshes the application lists only when
    // Win32Integration.isUnrestrictedConnection() is true, but it always purges versions and
    // cleans the download directory.
    backgroundTaskScheduler.schedule {
      Logger.info(Strings.scheduledTaskStarted)
      if (Win32Integration.isUnrestrictedConnection()) {
        scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
      } else {
        Logger.info(Strings.scheduledTaskRestrictedConnection)
      }
      // scheduled = true keeps purgeOldVersions from showing any notification.
      purgeOldVersions(scheduled = true)
      downloadManager.cleanupDownloadDirectory(true)
    }

    // After an application update, a silent purge follows.
    getOnApplicationUpdated().invoke {
      purgeOldVersions(scheduled = true)
    }

    // A local feed change rebuilds the model, which already emits LOCAL_FEED_UPDATED, and then
    // emits the same reason once more.
    locals.onLocalFeedUpdated.invoke {
      updateModel(ModelUpdateReason.LOCAL_FEED_UPDATED)
      emitOnModelUpdated(ModelUpdateReason.LOCAL_FEED_UPDATED)
    }

    // Remote feed and channel settings changes go only through updateModel;
    // scheduleApplicationsListRefresh rejects both reasons.
    remotes.onRemoteFeedUpdated.invoke {
      updateModel(ModelUpdateReason.REMOTE_FEED_UPDATED)
    }

    settings.channelSettingsUpdated.invoke {
      updateModel(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
    }

    // when a user logs on, wait 1 second to see if another log in event arrives and force refresh the remote entries
    launch(SupervisorJob() + Dispatchers.IO) {
      accountManager.loggedIn
        .debounce(1000L)
        .collectLatest {
          // Silent full reload, so the remote list is fetched again rather than reused.
          remotes.refreshRemoteEntries(isSilent = true, fullReload = true).join()
        }
    }

    // Any settings change rebuilds with SCHEDULED_UPDATE, so the USER_REQUEST message branch is
    // not taken.
    launch {
      settingsManager.settings.onChange { _, _ ->
        updateModel(ModelUpdateReason.SCHEDULED_UPDATE)
      }
    }
  }

  /**
   * Lock the access to feed data, so it won't be overwritten by concurrent access
   */
  private val updateModelMutex = Mutex()

  /**
   * Time of the last scheduled feed refresh
   */
  private var myLastScheduledFeedRefresh = Instant.now()

  /**
   * Returns the last stored model without rebuilding it.
   */
  override fun getModel(): ApplicationManagerModel {
    return modelHolder.model
  }

  /**
   * The returned model is the filtered one, the same object placed in modelHolder.
   */
  override suspend fun updateModel(reason: ModelUpdateReason): ApplicationManagerModel {
    updateModelMutex.withLock {
      val model = modelBuilder.create(locals.localEntries(), remotes.remoteEntries())
      val filteredModel = filter.filteredApplicationsModel(model)
      modelHolder.updateModel(filteredModel)
      emitOnModelUpdated(reason)
      return filteredModel
    }
  }

  /**
   * The local list refresh is always scheduled first, whatever the reason. USER_REQUEST and
   * SCHEDULED_UPDATE then wait for a non-full remote refresh when the connection check passes.
   * ACCOUNT_SETTINGS_CHANGED waits for a full reload without that check. LOCAL_FEED_UPDATED adds
   * nothing. CHANNEL_SETTINGS_UPDATED and REMOTE_FEED_UPDATED throw IllegalArgumentException.
   */
  override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
    locals.scheduleListRefresh(reason)
    when (reason) {
      ModelUpdateReason.USER_REQUEST, ModelUpdateReason.SCHEDULED_UPDATE -> {
        if (Win32Integration.isUnrestrictedConnection()) {
          remotes.refreshRemoteEntries(false).join()
        }
      }
      ModelUpdateReason.IDE_ACTIVATED -> {
        if (Win32Integration.isUnrestrictedConnection()) {
          //timeout in case of internet issues
          withTimeoutOrNull(IDE_REFRESH_TIMEOUT_MS) {
            remotes.remoteEntries()
            remotes.getOnRemoteFeedUpdated().await()
          }
        }
      }
      ModelUpdateReason.ACCOUNT_SETTINGS_CHANGED -> {
        remotes.refreshRemoteEntries(isSilent = false, fullReload = true).join()
      }

      ModelUpdateReason.LOCAL_FEED_UPDATED -> {
      }
      ModelUpdateReason.CHANNEL_SETTINGS_UPDATED,
      ModelUpdateReason.REMOTE_FEED_UPDATED-> {
        throw IllegalArgumentException("Invalid model update reason: $reason")
      }
    }
  }

  /**
   * Starts as an empty ModelJson until the first model update publishes real statuses.
   */
  private val _state = MutableStateFlow(ModelJson())
  override val state = _state.asStateFlow()

  /**
   * This is the default state of the install buttons, it is being changed, right after emitting the action to the sink
   */
  private fun getApplicationStatuses(): ModelJson {
    val appStatuses = ModelJson()

    //trigger snackbar on first call
    snackbarManager.postInstallAuthInfoMessage()

    appStatuses.applicationInfoLinkList = buildApplicationInfoLinks()
    appStatuses.location = locals.getInstallLocation().fsLocationString

    appStatuses.settingsSections = settingsModelSectionProviders.map { provider -> provider.getSettingsModelSection() }

    val remoteEntries = getModel().remoteEntries
    val localEntries = getModel().localEntries

    // Only local tools are collected here, so the remote renderTool resolves requires against
    // local tools alone.
    val renderedTools = mutableListOf<ToolModelJson>()

    // local tools first, so that the remote ones' requires can link to them
    localEntries.forEach { item ->
      renderedTools.add(renderTool(item))
    }
    appStatuses.tools.addAll(renderedTools)

    val gfxDevice = GfxDeviceDriverProvider.get()
    statisticsManager.event_SystemInfoGfxDriver(gfxDevice.gfxDriver)
    statisticsManager.event_SystemInfoGfxDevice(gfxDevice.gfxDeviceName)

    // Remote tools follow the local ones, and freshness is looked up per remote entry with the
    // current logged-in value.
    remoteEntries.forEach { entry ->
      appStatuses.tools.add(renderTool(entry, renderedTools))
      toolFreshnessManager.getFreshnessFor(entry, accountManager.loggedIn.value)
    }

    // True when any local entry exists. Otherwise it needs the agent directory to exist and hold
    // an entry whose name starts with the prefix. runCatching covers a throwing list call, and a
    // null array fails the == true test. An existing but empty directory gives an empty array, so
    // the result is false.
    appStatuses.isApplicationInstalled = localEntries.isNotEmpty()
      || (Files.exists(osSpecificGuardianAgentPath)
      && runCatching { osSpecificGuardianAgentPath.toFile().list { _, name -> name.startsWith("GuardianAgent") } }
      .getOrNull()
      ?.isNotEmpty() == true)
    // false is passed as the fallback for the previews setting.
    appStatuses.idePreviewEnabled = settingsManager.getSetting(SettingsManager.TbSetting.IDE_PREVIEWS_ENABLED).getSetting(false).getValue()

    return appStatuses
  }

  /**
   * Always yields exactly one link, carrying the current protection status, which is also sent to
   * statistics.
   */
  private fun buildApplicationInfoLinks(): List<ApplicationInfoLink> {
    val links = mutableListOf<ApplicationInfoLink>()

    val guardianAgent = GuardianLink.obtain()
    statisticsManager.event_SystemInfoCloudLink(guardianAgent.protectionStatus.toString())
    links.add(ApplicationInfoLink(localizableString(Strings.controlledByAdminWithOrganizationText), guardianAgent.protectionStatus))

    return links
  }

  /**
   * Renders a tool that has no local install, so it can never be shown in a file manager and its
   * state comes from item.isRunning.
   */
  private fun renderTool(item: RemoteApplicationItem,
                         rendered: MutableList<ToolModelJson>): ToolModelJson {

    val tool = ToolModelJson()

    tool.name = item.title
    tool.canInstall = item.isAvailable
    tool.canUploadLogs = item.canUploadLogs
    tool.canShowInFileManager = false
    tool.icon = item.icon
    tool.remoteCode = item.remote.code

    //map the tool requires reference to the created tool json object
    (item.remote.requires?.mapNotNull { code -> rendered.find { it.remoteCode == code } }?.toList())?.let {
      tool.requires.addAll(it)
    }

    tool.isEarlyAccess = item.isEarlyAccess
    // A channel without a displayName shows its code instead.
    tool.channels = item.remote.channels.map { ch ->
      ToolChannelJson().apply {
        displayName = ch.displayName ?: ch.code
        code = ch.code
      }
    }.toMutableList()

    // With no remote channels, one channel built from the remote name and code is added, so the
    // list is never empty.
    if (tool.channels.isEmpty()) {
      tool.channels.add(ToolChannelJson().apply {
        displayName = item.remote.name
        code = item.remote.code
      })
    }
    tool.defaultChannel = item.remote.defaultChannelCode
    // State is stored as the enum name, "Running" or "Stopped".
    tool.state = (if (item.isRunning) ToolState.Running else ToolState.Stopped).name
    tool.availableVersion = item.version
    tool.channelUpdateMessages = item.updateMessages
    return tool
  }

  @OptIn(ExperimentalCoroutinesApi::class)
  private fun renderTool(localItem: LocalApplicationItem): ToolModelJson {
    // require throws IllegalArgumentException for a null or an empty code, so a broken local entry
    // aborts the whole status build.
    fun ensureNotNull(value: String?) = require(!value.isNullOrEmpty()) { "tried to render broken tool" }

    val tool = ToolModelJson().apply {
      name = localItem.name
      //there is a racing condition if we use secrets remote entries, the local list and the model
      ensureNotNull(localItem.remoteCode)

      canUploadLogs = localItem.canUploadLogs()
      canShowInFileManager = localItem.canBeShowedInFileManager()
      remoteCode = localItem.remoteCode
      displayVersion = localItem.getDisplayVersion()
      updateAvailable = localItem.updateAvailable
      // Local tools always report canInstall = true, unlike remote ones, which take it from
      // item.isAvailable.
      canInstall = true // If it's local, the installation button is enabled to force end users to click an install button
      installLocation = localItem.installLocation.fsLocationString
      icon = localItem.icon
      isEarlyAccess = localItem.isEarlyAccess
      state = (if (localItem.isRunning()) ToolState.Running else ToolState.Stopped).name
      hasSettings = localItem.hasSettings()
      channelUpdateMessages = localItem.updateMessages
    }

    val isUpdateAvailable = tool.updateAvailable
    // Looks up the remote entry with the same code in the stored model, not a freshly fetched
    // list.
    var remoteItem = modelHolder.model.remoteEntries.firstOrNull { it.remote.code == localItem.remoteCode }

    val availableVersion = remoteItem?.version
    // availableVersion is set only when the local item reports an update and the matching remote
    // entry has a version.
    if (isUpdateAvailable && availableVersion != null) {
      tool.availableVersion = availableVersion
    }

    // If the new tool has no channels, one built from the remote name and code is added before the
    // update-message channels.
    if (tool.channels.isEmpty()) {
      tool.channels.add(ToolChannelJson().apply {
        displayName = localItem.remote.name
        code = localItem.remote.code
      })
    }
    // Adds one channel per update-message key. The default channel's label gets
    // Strings.toolDefaultMarker appended. Example: keys release and eap with default release give
    // labels release plus marker, and eap.
    tool.channelUpdateMessages.forEach {
      val key = buildString {
        append(it.key)
        if (localItem.remote.defaultChannelCode == it.key) {
          append(Strings.toolDefaultMarker)
        }
      }
      tool.channels.add(ToolChannelJson().apply {
        displayName = key
        code = it.key
      })
    }
    // The checkbox needs both the feature flag and the user's global automatic-updates setting;
    // the checked value comes from the local item.
    val automaticUpdatesEnabledForUser = settingsManager.getSetting(AUTOMATIC_UPDATES_ENABLED).getSetting(false).getValue()

    tool.automaticUpdatePluginsEnabled = localItem.getAutomaticUpdatesPluginsEnabled()
    // Show the checkbox only if update is visible
    tool.showAutomaticUpdatePluginsCheckbox =
      (multiToolFeatures().multiToolPluginsUpdates().getValue() && automaticUpdatesEnabledForUser)
    tool.showDefaultChannel = multiToolFeatures().multiVersion().getValue()

    return tool
  }

  /**
   * Requires a remote entry for the code, or require throws IllegalArgumentException. Pending
   * actions are cleared before anything runs.
   */
  override suspend fun launchTool(applicationRemoteCode: String, channel: String?) {
    val model = modelHolder.model

    val remoteEntry = model.remoteEntries.firstOrNull { it.remote.code == applicationRemoteCode }
    require(remoteEntry != null) { "No remote entry with specified remote code $applicationRemoteCode exists." }

    pending.clearActiveActions(applicationRemoteCode)

    localApplicationsActiveHandler.invoke(ActiveAction.RunApplication)

    if (remoteEntry.isLocal) {
      // first throws NoSuchElementException if the model holds no local entry with this code.
      val localEntry = model.localEntries.first { it.remoteCode == applicationRemoteCode }
      val action = RunApplication(localEntry, progressManager)
      localEntry.onTool(action)
    } else {
      // Installs with the given channel, or the remote default channel when channel is null. On OK
      // it runs the tool through withLocalEntry, and getOrThrow rethrows any failure. Certificate
      // failures show a message, and a missing agreement fires the agreement request with the run
      // flag set.
      when (val result = onInstall(remoteEntry, true, channel ?: remoteEntry.remote.defaultChannelCode)) {
        is DownloadResult.OK -> {
          localApplicationsActiveHandler.invoke(ActiveAction.RunApplication)
          val runResult = withLocalEntry(applicationRemoteCode, true) { progressManager ->
            RunApplication(this, progressManager).runApplication()
          }
          runResult.getOrThrow()
        }

        is DownloadResult.UnsignedApplication -> when (result.reason) {
          UnsignedApplicationResult.MISSING_APPLICATION_CERTIFICATE,
          UnsignedApplicationResult.USER_UNSIGNED_VERIFICATION_FAILED -> notifications.showInfoMessage(Strings.codeSigningFailedTitle)
          UnsignedApplicationResult.AGREEMENT_NOT_ACCEPTED -> {
            Logger.info { "Tried to launch tool $applicationRemoteCode but license agreement was not accepted" }
            emitAskToAcceptLicenseAgreement(ToolAndItem(applicationRemoteCode, true))
          }
        }

        is DownloadResult.CustomLocationNotExist -> {
          val location = result.customLocation.fsLocationString
          // Chooses the Latin or non-Latin message variant according to the characters in the
          // missing location.
          if (getI18n().usingLatinCharacters(location)) {
            notifications.showInfoMessage(Strings.customLocationDoesntExistLatin.format(location))
          } else {
            notifications.showInfoMessage(Strings.customLocationDoesntExist.format(location))
          }
        }

        else -> Unit
      }
    }
  }

  /**
   * Only tools listed in marketplaceTools are accepted; otherwise require throws
   * IllegalArgumentException before any browser opens.
   */
  override suspend fun openDiagnosticWebPage(applicationRemoteCode: String) {
    val model = modelHolder.model
    val isAvailableInMarketplace = model.marketplaceTools.any { it.remoteCode == applicationRemoteCode }
    require(isAvailableInMarketplace) { "Application with code $applicationRemoteCode isn't known to marketplace" }
    osLinks.openExternalInBrowser(URL("https://plugins.vendor.example/diagnostic/$applicationRemoteCode"))
  }

  /**
   * Called when a user clicks the download install buttons
   *
   * @throws IOException when the network has no access
   */
  override suspend fun onInstall(item: RemoteApplicationItem, runAfterUpdate: Boolean, updateChannel: String?): DownloadResult {

    // With a non-null updateChannel, the item is copied with the first channel whose code matches,
    // or with null when none matches. The also logs once for every channel checked up to the
    // match. A null updateChannel keeps the original item.
    val remoteApplicationItem = updateChannel?.let {
      val newChannel = item.remote.channels.firstOrNull { ch ->
        (ch.code == updateChannel).also {
          Logger.info("User selected channel $updateChannel for the tool $item")
        }
      }

      item.copyWithChannels(newChannel)
    } ?: item

    val availableVersion = remoteApplicationItem.version
    // Nothing is installed unless the item is available and has a version; either way the original
    // item is then marked unavailable and OK is returned.
    if (remoteApplicationItem.isAvailable && availableVersion != null) {
      val handler = progressManager.createProgress()
      handler.updateProgress(Progress(0.0))

      // runCatching lets the progress handler close before any update failure is rethrown by
      // getOrThrow.
      val result: Result<List<LocalApplicationItem>> = runCatching { locals.updateApplicationTo(remoteApplicationItem, availableVersion, handler) }

      handler.close()

      val applications = result.getOrThrow()
      // The sequence is lazy, so firstOrNull stops installing at the first unsigned or
      // missing-location result. Later applications are not installed, and that result is
      // returned. After an OK install with runAfterUpdate set, a project-type plugin gets its
      // project reopened.
      val downloadResult = applications
        .asSequence()
        .map { localApplicationItem ->
          val installResult = localApplicationItem.onInstall(runAfterUpdate)
          when (installResult) {
            is DownloadResult.OK -> {
              //do not run in case of plugins from projects
              if(runAfterUpdate && localApplicationItem.isPlugin && localApplicationItem.itemType == LocalFeedItemType.Project) {
                projectsManager.reopenProjectForProduct(localApplicationItem)
              }
            }
            else -> Unit
          }
          installResult
        }
        .firstOrNull { it is DownloadResult.UnsignedApplication || it is DownloadResult.CustomLocationNotExist }

      downloadResult?.let {
        Logger.info("Failed to install ${item.remote.name} $item")
        return it
      }
      Logger.info("Updated local tool ${item.remote.name} to version $availableVersion from channel ${remoteApplicationItem.selectedChannel?.code}")
    }
    // Marks the item passed in, not the channel copy, as no longer installable.
    item.isAvailable = false
    return DownloadResult.OK
  }

  override suspend fun setAutomaticUpdatePlugins(applicationRemoteCode: String, enabled: Boolean) {
    // Stored under a per-product key derived from the remote code.
    settingsManager.updateSetting(AUTOMATIC_UPDATES_ENABLED_PER_PROD(applicationRemoteCode), enabled)
  }

  override suspend fun setDefaultChannel(applicationRemoteCode: String, channel: String) {
    val model = modelHolder.model

    val localFeedItem = model.localEntries.firstOrNull { it.remoteCode == applicationRemoteCode }
    // checkNotNull throws IllegalStateException when no local entry in the stored model has this
    // code.
    checkNotNull(localFeedItem) { "Did not find any local application with remote code $applicationRemoteCode" }

    // requestIfTimeout is false, and the Result is not checked, so a failure inside withLocalEntry
    // does not reach the caller.
    withLocalEntry(applicationRemoteCode, false) {
      Logger.info { "Setting default channel on local application $this to $channel" }

      settings.setDefaultChannel(applicationRemoteCode, channel)
      // Only the local list refresh is scheduled here, with USER_REQUEST as its reason.
      locals.scheduleListRefresh(ModelUpdateReason.USER_REQUEST)
    }
  }

  /**
   * Records acceptance at the active storage location, installs, and on success tries to run the
   * tool. runCatching keeps a run failure from propagating out of this method.
   */
  override suspend fun acceptedLicenseAgreement(applicationRemoteCode: String) {
    Logger.info { "agreement accepted $applicationRemoteCode" }
    val model = modelHolder.model
    val remoteEntry = model.remoteEntries.firstOrNull {   it.remote.code == applicationRemoteCode }

    require(remoteEntry != null) { "No remote entry with passed remote code $applicationRemoteCode" }
    val location = storageManager.getLocation().activeStorageLocation
    locals.setAcceptedAgreement(remoteEntry, location, true)
    val result = onInstall(remoteEntry, true)
    if(result.isSuccess()){
      localApplicationsActiveHandler.invoke(ActiveAction.RunApplication)
      runCatching {
        withLocalEntry(applicationRemoteCode, true) {
          val application = RunApplication(this, progressManager).runApplication()
          if (application.isFailure) {
            throw application.exceptionOrThrow()
          }
        }
      }
    }
  }

  /**
   * Records refusal at the active storage location. isRunFlow is only logged, and an unknown code
   * makes requireNotNull throw IllegalArgumentException.
   */
  override suspend fun refuseLicenseAgreement(applicationRemoteCode: String, isRunFlow: Boolean) {
    Logger.info { "agreement Refused $applicationRemoteCode $isRunFlow" }
    val remoteEntry = requireNotNull(modelHolder.model.remoteEntries.firstOrNull { it.remote.code == applicationRemoteCode }) {   "model is not created correctly, there is no remote item with code $applicationRemoteCode" }

    //update the local storage location for accepted agreements
    val location = storageManager.getLocation().activeStorageLocation
    locals.setAcceptedAgreement(remoteEntry, location, false)
  }

  override suspend fun createNewStartupSession() {
    // Handlers run in list order, and an exception from one stops the rest.
    activationHandlers.forEach { it.onStartup() }
  }

  override suspend fun closeStartupSession() {
    activationHandlers.forEach { it.onExit() }
  }

  /**
   * Takes the storage read lock on the entry's install location first, then the locals shared lock
   * for its parallel-instance mode, and wraps any failure in a Result.
   */
  private inline fun <T> AbstractEntry<*>.doWithSharedReadLock(crossinline block: () -> T): Result<T> {
    return runCatching {
      storageManager.withSharedReadLock(installLocation) {
        locals.withSharedLock(this.supportsParallelInstances()) { block() }
      }
    }
  }

  /**
   * Fired by launchTool and withLocalEntry whenever a tool needs the user to accept its license
   * agreement.
   */
  private val emitAskToAcceptLicenseAgreement = Signal<ToolAndItem>()

  override fun getOnAskToAcceptLicenseAgreement(): Slot<ToolAndItem> {
    return emitAskToAcceptLicenseAgreement
  }

  /**
   * Runs body on one entry for the code, in this order of preference: a local entry with an
   * accepted agreement, then any local entry, then a local item built from the remote entry once
   * its agreement is accepted. The returns inside the inline runCatching leave the method
   * directly, so a locked run's Result is returned as is.
   */
  @OptIn(ExperimentalCoroutinesApi::class)
  override suspend fun <T> withLocalEntry(
    remoteCode: String,
    requestIfTimeout: Boolean,
    body: suspend LocalApplicationItem.(ProgressManager) -> T
  ): Result<T> {
    return runCatching {
      //list where the feed is updated automatically
      val localEntries = locals.localEntries().filter { item -> item.remoteCode == remoteCode }

      //the feed is not loaded yet, skip, since the remote info is not retrieved
      if (localEntries.isEmpty() && requestIfTimeout) {
        return Result.failure(IllegalStateException("the item $remoteCode info is not retrieved from the feed yet."))
      }

      // try to reuse an existing accepted agreement location
      val localExistingEntry = localEntries.firstOrNull { it.isAgreementAccepted }
      localExistingEntry?.let { item ->
        return item.doWithSharedReadLock {
          val handler = progressManager.createProgress()
          handler.updateProgress(Progress(0.5))
          val progress = body.invoke(item, handler)
          handler.close()
          progress
        }
      } ?: run {
        // find an installed entry with accepted agreement
        val acceptedLocalEntry = localEntries.firstOrNull()
        acceptedLocalEntry?.let { entry ->
          return entry.doWithSharedReadLock {

            val handler = progressManager.createProgress()
            /**
             * 0.50 is a little misleading here,
             * but I tried to use double.NaN and it says incorrect number which is not expected from NAN
             */
            handler.updateProgress(Progress(0.5))
            val progress = body(entry, handler)
            handler.close()
            progress
          }
        } ?: run {
          val model = modelHolder.model
          // we don't have a local entry then cache the remote one
          val remoteEntry = model.remoteEntries.firstOrNull { it.remote.code == remoteCode }

          // we got an unsigned application
          if (remoteEntry?.codeSignature == null) {
            return Result.failure(CodeVerifyException(CodeVerifyErrorType.APPLICATION_UNSIGNED))
          }

          val location = storageManager.getLocation().activeStorageLocation
          // the app user don't have accepted the agreement, so we just need to know the internal storage location and return the item specific storage location
          locals.setAcceptedAgreement(remoteEntry, location, false)
          //the user has accepted the agreement
          if (locals.isAgreementAccepted(remoteEntry)) {
            // The built local item runs under the lock taken for the remote entry's install
            // location.
            val localItem = locals.buildLocal(remoteEntry, false)
            return remoteEntry.doWithSharedReadLock {

              val handler = progressManager.createProgress()
              handler.updateProgress(Progress(0.5))
              val progress = body(localItem, handler)
              handler.close()
              progress
            }
          }

          //no local entry found, we need user confirmation
          emitAskToAcceptLicenseAgreement(ToolAndItem(remoteCode, true))
        }
      }
      // Reached only after the agreement request. Exceptions thrown outside the locked blocks are
      // also caught by runCatching and returned as failures.
      return Result.failure(IllegalStateException("No agreement has been accepted for the remote code $remoteCode"))
    }
  }

  /**
   * Clears channel and per-app update settings, then schedules a local refresh. The model holder
   * is invalidated only when the store feature flag is off.
   */
  override suspend fun revoke(applicationRemoteCode: String) {
    settings.revoke(applicationRemoteCode)
    settingsManager.deletePerAppAutomaticUpdateSettings(applicationRemoteCode)
    locals.scheduleListRefresh(ModelUpdateReason.LOCAL_FEED_UPDATED)
    if (!multiToolFeatures().store().getValue()) {
      modelHolder.invalidate()
    }
  }

  override suspend fun purgeOldVersions(scheduled: Boolean) {
    val application = getModel().localEntries
    val reader = progressManager.reporter
    // Each local entry yields a deferred result, and awaitAll waits for all of them and fails if
    // any one fails.
    val localEntries = application.map { entry -> update<Boolean>(entry) }
    val map = localEntries.awaitAll()
    val containsUpdates = map.any { it }
    if (containsUpdates) {
      statisticsManager.event_AppUpdated()
      val updateMessage = if (scheduled) Strings.updatesInstalledSilentlyForSelectedTools else Strings.updatesInstalledForSelectedTools
      // Messages appear only for unscheduled runs, so updateMessage is always the non-silent form
      // there. With one entry, and one entry in the reporter's model too, that entry is named.
      // Three entries give the plural form with count 3.
      if (!scheduled) {
        if (application.size == 1 && application.size == reader.model.value.localEntries.size) {
          notifications.showInfoMessage(Strings.updatesInstalled.format(reader.model.value.localEntries.first().name))
        } else {
          notifications.showInfoMessage(getI18n().trn(
            updateMessage,
            Strings.updatesInstalledSilently,
            application.size, application.size
          ))
        }
      }
    }
  }

  override suspend fun restartToolbox() {
    // Records the restart event before asking the update manager to restart.
    statisticsManager.event_restartToolbox()
    updateManager.restart(Strings.untitled)
  }


  /**
   * Joins prefix, code, custom message and the timestamp as an ISO-8601 UTC instant with HTML line
   * breaks between them.
   */
  override fun retrieveDisplayErrorMessage(code: String, timestamp: Long, customMessage: String): String =
    "${getI18n().tr(Strings.applicationManagerErrorPrefix)} $code <br>  ${customMessage} <br> ${Instant.ofEpochMilli(timestamp)}"

  /**
   * The names of these constants become the state strings in the rendered tool JSON.
   */
  enum class ToolState {
    Running,
    Stopped
  }

  private val criticalGapMs = 1_000L

  private var lastActivatedAt: Instant = Instant.EPOCH

  private var myReorderLock = Mutex()
}
