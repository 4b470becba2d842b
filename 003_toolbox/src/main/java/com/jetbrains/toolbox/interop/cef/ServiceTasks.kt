package com.jetbrains.toolbox.interop.cef

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.CertificateTrustRequest
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProjectSource
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.Win32Integration
import com.jetbrains.toolbox.onSettingsChanged
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProviderManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UninstallFeedback
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.manager.space.SpaceProjectEntry
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl
import compose.SnackbarManagerImpl
import java.time.Instant
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.Screen
import unnamed.TrayIcon

// The tasks and actions that createToolboxServices joins the services with.

/** Keeps the Toolbox Enterprise account provider in step with the machine's enterprise configuration. */
internal suspend fun accountSyncTask(
    enterpriseConfigManager: EnterpriseConfigManager,
    providerManager: ToolboxEnterpriseAccountProviderManager,
    accounts: AccountManagerImpl,
) {
    var registered: Pair<TbeMachineConfig, com.jetbrains.toolbox.accounts.AccountProvider<*>>? = null
    enterpriseConfigManager.solidConfig.collect { config ->
        if (config == registered?.first) return@collect
        registered?.let { accounts.unregisterProvider(it.second) }
        registered = config?.let { it to providerManager.createProvider(it).also(accounts::registerProvider) }
    }
}

/** Proposes the feedback page of an uninstalled tool in a snackbar, and opens it when the user agrees. */
internal fun uninstallFeedbackActivation(
    application: RemoteFeedItem,
    details: UninstallFeedback,
    services: UIGlobalState,
    snackbarManager: SnackbarManagerImpl,
    osIntegration: OSIntegrationManagerImpl,
) {
    services.launch {
        if (snackbarManager.showSnackbar(SnackbarInfo.uninstallFeedback(application.name)) == true) {
            osIntegration.openUrl(details.url)
        }
    }
}

/**
 * Asks the user, in the window, whether to trust a certificate the network presented; refreshes on yes.
 * Runs apart from the handshake that found it; no answer (no window to ask in) neither accepts nor rejects it.
 */
internal fun untrustedCertificatePrompt(
    request: CertificateTrustRequest,
    services: UIGlobalState,
    snackbarManager: SnackbarManagerImpl,
    certificateManager: CertificateManagerImpl,
    applicationManager: ApplicationManagerImpl,
) {
    services.launch {
        services.showWindow()
        val accepted = snackbarManager.showSnackbar(SnackbarInfo.untrustedCertificate(request)) ?: return@launch
        certificateManager.acceptCertificate(request.id, accepted)
        if (accepted) {
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        }
    }
}

/** Hands a new model to the project sources, the projects and the disk usage. */
internal suspend fun refreshAfterModelUpdate(
    reason: ModelUpdateReason,
    projectSources: List<ProjectSource>,
    modelHolder: ApplicationManagerModelHolder,
    localProjectsManager: LocalProjectsManagerImpl,
    applicationManager: ApplicationManagerImpl,
    applicationDiskUsage: ApplicationDiskUsageImpl,
    osIntegration: OSIntegrationManagerImpl,
) {
    val model = modelHolder.getModel()
    projectSources.forEach { it.setModel(model) }
    localProjectsManager.setLocalDominatingItems(model.localEntries)
    applicationDiskUsage.recalculateSize(model.localEntries)
    applicationManager.launch {
        applicationDiskUsage.updateIDELeftoverSize(model, osIntegration)
    }
}

/** Shows the number of available updates where the system shows it (badge, tray). */
internal fun notificationsOnModelUpdated(
    reason: ModelUpdateReason,
    notifications: Notifications,
    applicationManager: ApplicationManagerImpl,
) {
    notifications.setUpdatesCount(applicationManager.getModel().defaultUpdatesCount.toLong())
}

/** The background work of a run: records the run, and refreshes the feeds when the organization changes. */
internal suspend fun workerTask(
    enterpriseConfigManager: EnterpriseConfigManager,
    remoteApplications: RemoteApplications,
    localApplications: LocalApplications,
    applicationManager: ApplicationManagerImpl,
    storageManager: StorageManager,
) {
    storageManager.storage.update {
        it.copy(firstRunDate = it.firstRunDate ?: Instant.now().toString(), lastStartedVersion = Build.version)
    }
    // another organization means other feeds (the first model comes from startupTask's refresh)
    enterpriseConfigManager.solidConfig.drop(1).collect {
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
    }
}

/** Whether updates may be downloaded now without asking: not on a metered connection. */
internal fun defaultUpdateCheck(): Boolean = Win32Integration.isUnrestrictedConnection()

/** Hands every change of the settings to the parts that follow them. */
internal suspend fun settingsWarmupTask(
    settings: SettingsManagerImpl,
    localProjectsManager: LocalProjectsManagerImpl,
    osIntegration: OSIntegrationManagerImpl,
    statisticsManager: StatisticsManagerImpl,
    feed: LocalApplicationsFeed,
    localApplications: LocalApplications,
    applicationManager: ApplicationManagerImpl,
) {
    var old = settings.settings.value
    settings.settings.collect { new ->
        if (new == old) return@collect
        val previous = old
        old = new
        localProjectsManager.onSettingsChange(previous, new)
        osIntegration.onSettingsChange(settings)
        statisticsManager.onSettingsChange(new, previous)
        feed.onSettingsChange(settings, localApplications)
        applicationManager.onSettingsChanged(new, previous)
    }
}

/** The window was shown: counts it and refreshes the tools and the projects. */
internal fun windowProjectsAction(
    statisticsManager: StatisticsManagerImpl,
    services: UIGlobalState,
    applicationManager: ApplicationManagerImpl,
    localProjectsManager: ProjectsManager<ApplicationManagerModelProjectEntry>,
    spaceProjectsManager: ProjectsManager<SpaceProjectEntry>,
) {
    statisticsManager.event_activateToolboxWindow()
    services.launch {
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)
        localProjectsManager.refresh()
        spaceProjectsManager.refresh()
    }
}

/** The window was hidden: counts it. */
internal fun windowStatsAction(statisticsManager: StatisticsManagerImpl, services: UIGlobalState) {
    services.launch {
        statisticsManager.event_deactivateToolboxWindow()
    }
}

/** The tray icon was clicked (the icon shows the window itself, and the window counts its activation). */
internal fun trayIconAction(services: UIGlobalState, statisticsManager: StatisticsManagerImpl) {
    services.launch {
        statisticsManager.event(Counters.UI.Tools, EventAction.Open + EventGenerator.Mouse)
    }
}

/** Shows the window at the start of a run that is not minimized, while the tray icon is there to bring it back. */
internal fun trayIconTask(trayIcon: TrayIcon, window: ToolboxWindow) {
    window.show(force = true)
}

/** The global hotkey was pressed: shows the window, or hides it when it is shown. */
internal fun hotkeyAction(trayIcon: TrayIcon, window: ToolboxWindow) {
    window.show(force = false)
}

/** Keeps the global hotkey in step with the settings. */
internal suspend fun hotkeyTask(settings: SettingsManagerImpl, globalHotkey: GlobalHotkey) {
    settings.settings.collect { globalHotkey.setHotkey(it.ui.hotkey) }
}

/** A link proposed a tool to install: shows the proposal. */
internal fun proposeInstallAction(feedItem: RemoteFeedItem, window: ToolboxWindow) {
    window.show(initialScreen = Screen.ProposeInstall(feedItem), force = true)
}

/** An invitation proposed an organization's configuration: shows the proposal. */
internal fun candidateUserConfigAction(config: ToolboxEnterpriseMachineConfigSuggestion, window: ToolboxWindow) {
    window.show(initialScreen = Screen.ProposeEnterpriseConfig(config), force = true)
}

/** The start of the UI: the first refresh, which reads the feeds and the installed tools and builds the model. */
internal suspend fun startupTask(
    progressManager: ProgressManager,
    services: UIGlobalState,
    snackbarManager: SnackbarManagerImpl,
    applicationManager: ApplicationManagerImpl,
) {
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
}

/** Shows the window whenever a service asks for it. */
internal suspend fun windowTask(services: UIGlobalState, window: ToolboxWindow) {
    services.windowRequests.collect { window.show(force = true) }
}

/** The native side asks for the window (a second start of the program, or a URL without one). */
internal fun nativeApiCloseAction(trayIcon: TrayIcon, window: ToolboxWindow) {
    window.show(force = true)
}
