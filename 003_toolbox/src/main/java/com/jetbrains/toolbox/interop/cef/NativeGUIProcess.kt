/*
 * Builds the application's whole service graph at startup and returns the native entry object that
 * routes protocol links and command-line arguments. A file-level string table is filled once while
 * the top-level properties initialize, and it supplies the file names, log messages, environment
 * and property keys used in the wiring. createToolboxServices builds storage, settings, download,
 * account, feed, application and project services in dependency order, passing each one the
 * earlier services it needs. Links that point both ways are made with callbacks registered after
 * the application manager exists. Coroutines and a worker thread start the sync, warm-up and UI
 * tasks before the window, tray icon and hotkey are set up.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationFeedDownloader
import com.jetbrains.toolbox.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.ApplicationFilters
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.AutoUpdateManager
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CustomNameSettingsModelSectionProvider
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.EndUserAgreementManagerImpl
import com.jetbrains.toolbox.FeedjetManagerImpl
import com.jetbrains.toolbox.FleetManager
import com.jetbrains.toolbox.FleetProtocolHandler
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.IntelliJProjectSource
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.IntelliJSettingsModelSectionProvider
import com.jetbrains.toolbox.InternalModeProtocolHandler
import com.jetbrains.toolbox.JetBrainsAnalyticsImpl
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsActiveHandler
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.OSShellLaunchers
import com.jetbrains.toolbox.OSShellLaunchersEvents
import com.jetbrains.toolbox.OSShellLaunchersScriptNameResolver
import com.jetbrains.toolbox.OSShellLaunchersSettingsModelSectionProvider
import com.jetbrains.toolbox.PerformanceMetricsImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.ProjectSource
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.ReSharperInstaller
import com.jetbrains.toolbox.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.RemoteFeedItemInstallHandler
import com.jetbrains.toolbox.ResourceLoader
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SettingsModelSectionProvider
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.ThemeManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UninstallFeedbackHandler
import com.jetbrains.toolbox.UpdateManagerApplicationsFilter
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.UpdateManagerLocalApplicationsFilter
import com.jetbrains.toolbox.VisualStudioApplicationsFilter
import com.jetbrains.toolbox.VisualStudioProjectSource
import com.jetbrains.toolbox.WorkerThread
import com.jetbrains.toolbox.XZManager
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AccountProviderManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProviderManager
import com.jetbrains.toolbox.accounts.SpaceAccountProviderManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProviderManager
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.i18n.setupLocale
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxyImpl
import com.jetbrains.toolbox.intellij.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.ToolFreshnessManager
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl
import com.jetbrains.toolbox.projects.manager.SpaceProjectsManagerImpl
import com.jetbrains.toolbox.deviceId
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.userIdOnMachine

import compose.SnackbarManagerImpl

import java.io.File

import javax.swing.SwingUtilities

import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

import unnamed.TrayIcon

/**
 * Holds the value returned by getCachedValue. It must be declared above stringTable because
 * decodeStrings resets it inside stringTable's initializer, and top-level properties initialize in
 * declaration order.
 */
private var cachedValue: String? = null

/**
 * Filled once when the file initializes. Every index read below, up to 19, must fall inside the 20
 * slots that decodeStrings allocates.
 */
private val stringTable: Array<String> = decodeStrings()

@JvmField
val SENT_EVENT_LOG_RELATIVE_PATH: String = stringTable[0]

@JvmField
val EVENT_LOG_RELATIVE_PATH: String = stringTable[2]

/**
 * Walks one or two encoded tables chunk by chunk and decodes each chunk into the next slot of a
 * 20-entry array. It uses key 110 for the first table and key 2 for the second.
 */
private fun decodeStrings(): Array<String> {
    val strings = arrayOfNulls<String>(20)
    var stringIndex = 0
    var encoded = ""
    var length = encoded.length
    var chunkLength = 15
    setCachedValue(null)
    var key = 110
    var secondPart = false
    // Starts at -1 because the loop increments before reading. After each chunk, the same
    // increment steps over the length character that follows it.
    var offset = -1
    while (true) {
        // Example: with chunkLength 15 the first chunk is characters 0 to 14 and offset then
        // becomes 15. The character at 15 gives the next length n, and the next pass reads
        // characters 16 to 15 + n.
        offset++
        val chunk = encoded.substring(offset, offset + chunkLength)
        // stringIndex only grows, so slots fill in the order the chunks appear, with the first
        // table's entries before the second table's.
        strings[stringIndex++] = decodeString(key, toEncodedChars(chunk))
        offset += chunkLength
        // offset now points just past the chunk. Reaching the table's length ends that table
        // instead of reading another length character.
        if (offset < length) {
            // Each chunk is followed by the length of the next one.
            chunkLength = encoded[offset].code
            continue
        }
        // Without this flag the loop would reload the second table on every pass and never end.
        if (secondPart) {
            break
        }
        // The remaining strings come from a second table with its own key.
        encoded = ""
        length = encoded.length
        // The second table's first chunk is 30 characters long, and offset goes back to -1 so the
        // next pass starts at index 0.
        chunkLength = 30
        offset = -1
        key = 2
        secondPart = true
    }
    // The cast from Array<String?> is unchecked. It does not verify that every slot was filled.
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

/**
 * Returns an empty AppNativeApi when the OS startup tasks report true; otherwise it returns the
 * fully wired NativeApi. It reads isInstallMode, isDebug, isMinimize and arguments from
 * commandLine.
 */
fun createToolboxServices(commandLine: CommandLine): AppNativeApi {
    // Passed later to ApplicationManagerImpl, together with everything else the manager needs.
    val applicationFilters = ApplicationFilters(
        UpdateManagerApplicationsFilter(),
        VisualStudioApplicationsFilter(),
    )

    // Created before any service receives a path inside this directory.
    StandardPaths.appLocalDataLocationFile.mkdirs()
    // The value read here is the one checked just before returning, whatever happens during the
    // wiring in between.
    val cachedValueAtStart = getCachedValue()

    val backgroundTaskScheduler = BackgroundTaskScheduler()
    val storageManager = StorageManagerImpl(
        StandardPaths.appLocalDataLocationFile / stringTable[5],
        commandLine.isInstallMode,
    )
    val toolFreshnessManager = ToolFreshnessManager(
        storageManager
    )

    val keychain = KeychainImpl()
    // Takes storageManager and keychain, so both must exist first. Most services below receive
    // this settings instance.
    val settings = SettingsManagerImpl(
        StandardPaths.appLocalDataLocationFile / stringTable[10],
        storageManager,
        keychain,
    )

    val feedPersistence = ChannelSettingsManager()
    val eulas = EndUserAgreementManagerImpl()
    // This single UIGlobalState is shared with notifications, account managers, the Fleet handler,
    // the tray icon and several coroutines launched below.
    val services = UIGlobalState()
    val notifications = Notifications.create(services)
    val feed = LocalApplicationsFeed(
        settings,
        notifications,
    )

    // One ProgressManager is passed as the mutual exclusion service to analytics, feed download,
    // updates, pending actions and resources, so they all share the same instance.
    val mutualExclusionService = ProgressManager()

    val enterpriseConfigManager = EnterpriseConfigManagerImpl()
    // Built from settings and the enterprise config, then handed to the downloader, so the
    // downloader can only be created after it.
    val certificateManager = CertificateManagerImpl(
        settings,
        enterpriseConfigManager,
    )

    val downloader = DownloadManagerImpl(
        settings,
        certificateManager,
    )

    val osIntegration = OSIntegrationManagerImpl.create(commandLine, logsDirectory / stringTable[17])

    // If performStartupTasks returns true, nothing below is built. If it throws, the error is
    // logged and startup continues as if it had returned false.
    try {
        if (osIntegration.performStartupTasks(settings)) {
            Logger.info(stringTable[7])

            return object : AppNativeApi {}
        }
    } catch (th: Throwable) {
        Logger.error(th, stringTable[13])
    }

    // The directory is created before the two canonical paths under it are handed to analytics.
    val dataDirectory = File(StandardPaths.appLocalDataLocation, stringTable[9]).also(File::mkdirs)
    val performanceMetrics = PerformanceMetricsImpl()
    val analytics = JetBrainsAnalyticsImpl(
        deviceId(),
        dataDirectory.div(stringTable[19]).canonicalPath,
        dataDirectory.div(stringTable[15]).canonicalPath,
        mutualExclusionService,
        settings,
        downloader,
        storageManager,
        performanceMetrics,
    )
    val statisticsManager = StatisticsManagerImpl(
        osIntegration,
        settings,
        analytics,
    )
    val jbaConfig = JetBrainsAccountConfig(
            mutualExclusionService,
            settings,
            downloader,
        )
    val jbaProviderManager =
        JetBrainsAccountProviderManager(
            keychain,
            downloader,
            osIntegration,
            settings,
            statisticsManager,
            IntellijPreferenceManager(),
            notifications,
        )
    // jbaConfig is used only here. The resulting provider is registered with the account manager
    // once that manager exists.
    val jbaProvider = jbaProviderManager.createProvider(jbaConfig)
    val spaceProviderManager = SpaceAccountProviderManager(
        keychain,
        downloader,
        osIntegration,
    )
    val enterpriseInvitationManager = EnterpriseInvitationManagerImpl(
        settings,
        enterpriseConfigManager,
        notifications,
    )
    val toolboxEnterpriseAccountProviderManager =
        ToolboxEnterpriseAccountProviderManager(
            keychain,
            downloader,
            osIntegration,
            notifications,
            services,
        )
    // Gets three provider managers in the order Space, JetBrains Account, enterprise, plus a
    // storage file under the local data directory.
    val accounts = AccountManagerImpl(
        StandardPaths.appLocalDataLocationFile / stringTable[8],
        listOf<AccountProviderManager<AccountProvider<Account>, *>>(spaceProviderManager, jbaProviderManager, toolboxEnterpriseAccountProviderManager),
        backgroundTaskScheduler,
        notifications,
        services,
    )
    // launch comes from kotlinx.coroutines, so accounts acts as a CoroutineScope here. The call
    // returns without waiting, and registerProvider follows right after.
    accounts.launch {
        accountSyncTask(
            enterpriseConfigManager,
            toolboxEnterpriseAccountProviderManager,
            accounts,
        )
    }
    accounts.registerProvider(jbaProvider)

    val signatureManager = SignatureManager.createProduction()
    val capabilities = Capabilities()
    // Called before capabilities reaches the feed loader and the update components.
    capabilities.dump()
    val xzManager = XZManager()
    // One LinkUpdater is shared by the feed loader and the feed location provider.
    val linkUpdater = LinkUpdater(
        enterpriseConfigManager,
        accounts,
    )
    val feedLoader = ApplicationFeedJSONLoader(
        signatureManager,
        capabilities,
        xzManager,
        linkUpdater,
    )
    val feedDownloader = ApplicationFeedDownloader(
        accounts,
        settings,
        downloader,
        mutualExclusionService,
        feedLoader,
        storageManager,
    )
    val enterpriseFeedFilterManager = FeedFilterManagerImpl(downloader, accounts, enterpriseConfigManager)
    val feedLocationProvider = FeedLocationProvider(userIdOnMachine(), linkUpdater, accounts, storageManager)
    // Combines the enterprise filter, feed location, loader and downloader. Detected applications,
    // updates and Fleet handling all read from this one instance.
    val remoteApplications = RemoteApplications(
        enterpriseFeedFilterManager,
        feedLocationProvider,
        feedLoader,
        feedDownloader,
    )

    val osLinks = osIntegration.createActivationHandler(
        feedPersistence,
        settings,
    )
    val applicationManagerModelHolder = ApplicationManagerModelHolderImpl()
    val scriptNameResolver = OSShellLaunchersScriptNameResolver(feedPersistence)
    val shellLaunchers = OSShellLaunchers(
        settings,
        scriptNameResolver,
    )
    val localApplicationHistoryHolder = LocalApplicationsHistoryHolderImpl()
    val intelliJProjectSource = IntelliJProjectSource(
        ProjectCache(),
        osIntegration,
    )
    val detectedFeed = DetectedApplicationsFeed(remoteApplications)
    val localApplications = LocalApplications(
        feed,
        detectedFeed,
        downloader,
        feedPersistence,
        accounts,
    )
    // On Windows the Visual Studio source is added after the IntelliJ source; on other systems
    // only the IntelliJ source is used.
    val projectSources =
        if (OS.isWindows) listOf<ProjectSource>(intelliJProjectSource, VisualStudioProjectSource(localApplications))
        else listOf<ProjectSource>(intelliJProjectSource)
    val localProjectsManager = LocalProjectsManagerImpl(
        projectSources,
        settings,
        statisticsManager,
    )
    val spaceProjectsManager = SpaceProjectsManagerImpl(
        downloader,
        accounts,
        localProjectsManager,
    )
    val pendingActions = ApplicationPendingActions(mutualExclusionService)
    val plugins = IntelliJPluginsProxyImpl(
        localApplications,
        accounts,
        settings,
        downloader,
    )
    val snackbarManager = SnackbarManagerImpl(statisticsManager)
    val versionFilter = UpdateManagerLocalApplicationsFilter(
        remoteApplications,
        settings,
        capabilities,
        Build.version,
    )
    // Takes both the remote and local application views plus versionFilter. It is later used both
    // as a RemoteFeedItemInstallHandler and by AutoUpdateManager.
    val updateManager = UpdateManagerImpl(
        remoteApplications,
        localApplications,
        feed,
        notifications,
        mutualExclusionService,
        pendingActions,
        settings,
        capabilities,
        statisticsManager,
        versionFilter,
        services,
        snackbarManager,
        storageManager,
    )

    // All handlers go to ApplicationManagerImpl. The uninstall feedback lambda captures services,
    // snackbarManager and osIntegration for use when it is called.
    val applicationHandlers = listOf<ApplicationHandler>(
        osLinks,
        shellLaunchers,
        IntelliJSettings(
            localApplicationHistoryHolder,
            localApplications,
            plugins,
        ),
        EnterpriseApplicationHandler(
            downloader,
            enterpriseConfigManager,
            accounts,
            mutualExclusionService,
        ),
        ReSharperInstaller(
            feedPersistence,
            localApplications,
            mutualExclusionService,
        ),
        UninstallFeedbackHandler(
            localApplications,
        ) { application, details ->
            uninstallFeedbackActivation(application, details, services, snackbarManager, osIntegration)
        },
    )

    val activeHandler = LocalApplicationsActiveHandler(
        feedPersistence,
        localApplicationHistoryHolder,
    )
    // Kept in a variable because its rename callback can only be set once applicationManager
    // exists, yet it must already be inside settingsSectionProviders when that manager is built.
    val customNameSection = CustomNameSettingsModelSectionProvider(
        applicationManagerModelHolder,
        feedPersistence,
    )
    val settingsSectionProviders = listOf<SettingsModelSectionProvider>(
        IntelliJSettingsModelSectionProvider(
            feedPersistence,
            plugins,
        ),
        ReSharperSettingsModelSectionProvider(),
        OSShellLaunchersSettingsModelSectionProvider(
            settings,
            scriptNameResolver,
            feedPersistence,
        ),
        customNameSection,
    )
    val modelBuilder = ApplicationManagerModelBuilder(
        settings,
        feedPersistence,
        localApplicationHistoryHolder,
        localApplications,
    )
    val applicationDiskUsage = ApplicationDiskUsageImpl(
        downloader,
        statisticsManager,
        settings,
    )

    // Needs nearly every service above, so it is built late. Services built earlier reach it only
    // through callbacks registered after this line.
    val applicationManager = ApplicationManagerImpl(
        modelBuilder,
        applicationFilters,
        localApplications,
        remoteApplications,
        localProjectsManager,
        applicationManagerModelHolder,
        notifications,
        mutualExclusionService,
        pendingActions,
        feedPersistence,
        settings,
        storageManager,
        downloader,
        updateManager,
        osLinks,
        applicationHandlers,
        activeHandler,
        settingsSectionProviders,
        statisticsManager,
        snackbarManager,
        toolFreshnessManager,
        backgroundTaskScheduler,
        accounts,
    )
    // Connects the rename action to the manager after the fact, which completes the link between
    // the section provider and the manager.
    customNameSection.onRename(applicationManager::renameApplication)

    // The lambda refers to applicationManager, which is why this prompt handler is registered only
    // after the manager is built.
    certificateManager.onUntrustedCertificatePrompt {
        untrustedCertificatePrompt(it, services, snackbarManager, certificateManager, applicationManager)
    }

    // This is the first of two model-update listeners; the second, for notifications, is
    // registered a few lines further down.
    applicationManager.onModelUpdated {
        refreshAfterModelUpdate(
            it,
            projectSources,
            applicationManagerModelHolder,
            localProjectsManager,
            applicationManager,
            applicationDiskUsage,
            osIntegration,
        )
    }

    // Created without keeping a reference to the instance.
    OSShellLaunchersEvents(
        applicationManagerModelHolder,
        shellLaunchers,
        feedPersistence,
        settings,
        applicationManager,
    )

    applicationManager.onModelUpdated { notificationsOnModelUpdated(it, notifications, applicationManager) }

    // updateManager and applicationManager are both passed as install handlers for remote feed
    // items.
    val feedjetManager = FeedjetManagerImpl(
        downloader,
        mutualExclusionService,
        listOf<RemoteFeedItemInstallHandler>(updateManager, applicationManager),
        notifications,
        feedLoader,
    )

    val fleetManager = FleetManager(
        applicationManager,
        localApplications,
        remoteApplications,
        feedPersistence,
    )
    val fleetProtocolHandler = FleetProtocolHandler(
        localApplications,
        remoteApplications,
        pendingActions,
        notifications,
        services,
        fleetManager,
        applicationManager,
        osIntegration,
    )
    // Handed as one list to JetBrainsProtocolHandler; the NativeApi below routes links and
    // arguments through that handler.
    val protocolHandlers = listOf<ProtocolHandler>(
        feedjetManager,
        fleetProtocolHandler,
        accounts,
        InternalModeProtocolHandler(
            settings,
            notifications,
        ),
        enterpriseInvitationManager,
        applicationManager,
    )

    val protocolHandler = JetBrainsProtocolHandler(
         protocolHandlers,
    )

    // Runs on a worker thread rather than in a coroutine scope.
    WorkerThread.runInThread {
        workerTask(enterpriseConfigManager, remoteApplications, localApplications, applicationManager, storageManager)
    }

    // The check is "!= false", so both true and null enable the notifier; only an explicit false
    // skips it.
    if (settings.settings.value.internal.intelliJNotifications != false) {
        IntelliJUpdateNotifier(
            applicationManager,
            applicationManagerModelHolder,
            pendingActions,
            updateManager,
            statisticsManager,
        )
    }

    // Start the automatic updates of this application.
    AutoUpdateManager(updateManager, settings, applicationManager, mutualExclusionService, pendingActions, applicationManagerModelHolder, { defaultUpdateCheck() })

    // Runs in the settings scope and receives the project, OS, statistics, feed and application
    // services built above.
    settings.launch {
        settingsWarmupTask(settings, localProjectsManager, osIntegration, statisticsManager, feed, localApplications, applicationManager)
    }

    // The locale is set before the theme manager and the window are created.
    setupLocale(settings.settings.value.ui.language.locale)

    val themeManager = ThemeManagerImpl(settings)

    val preferredGraphicsApi = settings.settings.value.internal.graphicsApi
    // The system property is set only for a non-default graphics API, using that API's skikoName.
    if (preferredGraphicsApi != GraphicsApi.Default) {
        System.setProperty(stringTable[6], preferredGraphicsApi.skikoName)
    }
    // Set unconditionally, before the window is constructed.
    System.setProperty(stringTable[1], stringTable[12])

    val resourceLoader = ResourceLoader(
        downloader,
        mutualExclusionService,
    )
    // The first two arguments are lambdas, so the projects and stats actions run only when the
    // window invokes them.
    val window = ToolboxWindow(
        {
            windowProjectsAction(
                statisticsManager,
                services,
                applicationManager,
                localProjectsManager,
                spaceProjectsManager,
            )
        },
        {
            windowStatsAction(
                statisticsManager,
                services,
            )
        },
        themeManager,
        applicationManager,
        localProjectsManager,
        spaceProjectsManager,
        accounts,
        updateManager,
        applicationDiskUsage,
        osIntegration,
        snackbarManager,
        settings,
        storageManager,
        feedjetManager,
        eulas,
        resourceLoader,
        statisticsManager,
        enterpriseConfigManager,
        enterpriseInvitationManager,
        toolFreshnessManager,
    )

    // All three conditions must hold: a snapshot build, the debug flag and an environment variable
    // equal to a table entry.
    val isDebugRun = Build.isSNAPSHOT && commandLine.isDebug && System.getenv(stringTable[18]) == stringTable[14]
    // The tray icon receives the negation of isDebugRun, and its click action records statistics
    // through trayIconAction.
    val trayIcon = TrayIcon(
        !isDebugRun,
        themeManager,
        services,
        window,
        statisticsManager,
    ) { trayIconAction(services, statisticsManager) }

    // The tray task is skipped when the app starts minimized.
    if (!commandLine.isMinimize) {
        services.launch {
            trayIconTask(trayIcon, window)
        }
    }

    // Reads the context class loader on the AWT thread.
    SwingUtilities.invokeLater {
        Thread.currentThread().contextClassLoader
    }

    // Register the global hotkey unless this is a debug run.
    if (!isDebugRun) {
        // The hotkey is set once from the current settings. hotkeyTask then runs in the settings
        // scope with both objects.
        val globalHotkey = GlobalHotkey(
            trayIcon,
        ) { hotkeyAction(trayIcon, window) }
        globalHotkey.setHotkey(settings.settings.value.ui.hotkey)
        settings.launch {
            hotkeyTask(settings, globalHotkey)
        }
    }

    // Install proposals from the feed are routed to the window.
    feedjetManager.proposeInstallItem { proposeInstallAction(it, window) }

    enterpriseInvitationManager.candidateUserConfig {
        candidateUserConfigAction(it, window)
    }

    // This coroutine and the next run independently in the UIGlobalState scope.
    services.launch {
        startupTask(mutualExclusionService, services, snackbarManager, applicationManager)
    }
    services.launch {
        windowTask(services, window)
    }

    // The first argument is false, and the close action shuts down through the tray icon and the
    // window.
    val nativeApi = NativeApi(
        false,
        protocolHandler,
    ) { nativeApiCloseAction(trayIcon, window) }
    // The executable path is put in front of the arguments. For example, arguments ["x"] become
    // [absolute executable path, "x"].
    if (commandLine.arguments.isNotEmpty()) {
        Logger.info(stringTable[4] + commandLine.arguments.joinToString())
        nativeApi.handleCommandLineArguments(listOf(OS.applicationExecutable.absolutePath) + commandLine.arguments, false)
    }

    // A non-null value captured at the start flips ApplicationManagerImpl's state flag once, just
    // before returning.
    if (cachedValueAtStart != null) {
        ApplicationManagerImpl.setStateFlag(!ApplicationManagerImpl.getStateFlag())
    }
    return nativeApi
}

/**
 * Returns whatever was last stored by setCachedValue; decodeStrings stores null while the file
 * initializes.
 */
fun getCachedValue(): String? {
    return cachedValue
}

fun setCachedValue(value: String?) {
    cachedValue = value
}

/**
 * Only a one-character chunk is XORed with 0x49 first; longer chunks come back unchanged.
 */
private fun toEncodedChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x49).toChar()
    }
    return chars
}

/**
 * Each character is XORed with the key combined with one of seven masks chosen by index % 7. For
 * example, index 9 gives 9 % 7 = 2, so mask 32, and with key 2 the character is XORed with 2 xor
 * 32 = 34.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 53
            1 -> 7
            2 -> 32
            3 -> 6
            4 -> 25
            5 -> 80
            else -> 73
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning returns the canonical instance, so equal decoded strings share one object.
    return String(chars).intern()
}
