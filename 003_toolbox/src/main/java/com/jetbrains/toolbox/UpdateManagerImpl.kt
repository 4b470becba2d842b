/*
 * Keeps the self-update status in a state flow and installs the next build of this application.
 * The status is recomputed whenever the remote feed or the settings change: decide() asks the
 * version filter, and its model becomes the status. update() and installFeedjetItem both end in
 * installUpdate, which installs the build into a new channel, starts its executable in install
 * mode with the target path and this process's PID, and then exits. A mutex lets only one
 * installation run at a time, and the hand-over waits until no tool action is pending.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.tinylog.kotlin.Logger

/**
 * The updates of this application itself: keeps [status] computed from the remote feed and the update
 * settings, installs the next build like a tool (into a channel of the local applications) and hands over
 * to it: the new build is started in install mode, puts itself in place of the running one and starts.
 */
class UpdateManagerImpl(
    private val remoteApplications: RemoteApplications,
    private val localApplications: LocalApplications,
    private val feed: LocalApplicationsFeed,
    private val notifications: Notifications,
    private val progressManager: ProgressManager,
    private val pendingActions: ApplicationPendingActions,
    private val settings: SettingsManager,
    private val capabilities: Capabilities,
    private val statisticsManager: StatisticsManager,
    private val versionFilter: UpdateManagerLocalApplicationsFilter,
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManager,
    private val storageManager: StorageManager,
) : UpdateManager, RemoteFeedItemInstallHandler {

    /**
     * Holds the defaults (no update available) until the first decision that succeeds.
     */
    private val myStatus = MutableStateFlow(UpdateInfo())
    /**
     * Taken only with tryLock, so a second installation returns at once instead of queueing behind
     * the first.
     */
    private val myUpdateLock = Mutex()

    override val status: StateFlow<UpdateInfo> = myStatus.asStateFlow()

    /**
     * Two triggers refresh the status: each remote feed update, and each value of the settings
     * flow, which is collected in the UI scope for the life of that scope.
     */
    init {
        remoteApplications.onRemoteFeedUpdated { refreshStatus() }
        uiGlobalState.launch {
            settings.settings.collect { refreshStatus() }
        }
    }

    /**
     * Any throwable from the filter is logged and turned into null, so callers skip the update and
     * the last published status stays.
     */
    private fun decide(): UpdateManagerDecision? = try {
        versionFilter.compute()
    } catch (e: Throwable) {
        Logger.warn(e, "Cannot compute the self update: ${e.message}")
        null
    }

    private fun refreshStatus() {
        decide()?.let { myStatus.value = it.model }
    }

    /**
     * Recomputes synchronously before reading, so the answer follows the current feed and
     * settings; if the computation fails, it reads the previous status.
     */
    fun hasUpdate(): Boolean {
        refreshStatus()
        return myStatus.value.isUpdateAvailable
    }

    /**
     * The status is published before any guard, so the window shows an available update even when
     * it is not installed. Automatic runs stop if auto-update is off or the build has warnings,
     * while a run the user asked for installs despite warnings.
     */
    override suspend fun update(automatic: Boolean) {
        val decision = decide() ?: return
        myStatus.value = decision.model
        val next = decision.nextUpdate ?: return
        if (automatic && !decision.isAutoUpdateEnabled) return
        val warnings = decision.model.shortWarnings
        if (automatic && warnings.isNotEmpty()) {
            // not installed unasked: the notice says why, and the update link stays for the user to start it
            snackbarManager.showSnackbar(SnackbarInfo.incompatibleUpdate(next.build, warnings))
            return
        }
        installUpdate(next, automatic)
    }

    /**
     * Routes a feed item here only when its application type is this application's own.
     */
    override fun isSupportedFeedjetItem(feedItem: RemoteFeedItem): Boolean = isSelf(feedItem.applicationType)

    override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) = installUpdate(feedItem)

    private suspend fun installUpdate(item: RemoteFeedItem, automatic: Boolean = false) {
        if (!myUpdateLock.tryLock()) {
            Logger.info("The update of the application is already running")
            return
        }
        // The id stays empty until the progress exists, so a failure before that reports an empty
        // id with the failed event.
        val (started, finished, succeeded, failed) = ApplicationManagerImpl.eventValues()
        var id = ""
        val event = { stage: String, result: String? ->
            (statisticsManager as? StatisticsManagerImpl)?.event_UpdateSelf(stage, id, item.build, result, automatic)
        }
        try {
            Logger.info("Updating the application to ${item.build}")
            // use closes the progress once the install returns; a freshly allocated channel keeps
            // the new build apart from the running one, and first takes the installed local item
            // from the returned pair.
            val installed = progressManager.createProgress(item.presentableFullNameAndVersion, ActionProgress.ProgressType.NORMAL).use { progress ->
                id = idForFUS(progress)
                event(started, null)
                val installItem = InstallItem(null, item, null)
                val channel = localApplications.allocNewChannel(installItem, progress)
                localApplications.install(installItem.copy(channel = channel), channel, progress, emptyList()).first
            }
            // A missing executable goes through errorResult into the catch below, which sends the
            // failed event and shows the error snackbar.
            val installer = getExecutable(installed) ?: errorResult("No executable in ${installed.installDir}")
            // On Linux the running application is a single file; on other systems it is a
            // directory, and that path is what the new build is told to replace.
            val target = if (OS.isLinux) StandardPaths.applicationFile else StandardPaths.applicationDir
            // hands over once no tool action runs, and starts none meanwhile
            pendingActions.waitNoPendingActionsAndLockAll {
                // The installer runs from its own directory and gets the install flag, the target
                // path and this process's PID.
                Processes.forkProcessNoWait(
                    installer,
                    listOf(CommandLine.INSTALL, target.absolutePath, CommandLine.WAIT_FOR_PID, OS.PID.toString()),
                    installer.parentFile,
                )
                Logger.info("Started $installer to install the update, exiting")
                event(finished, succeeded)
                // The process ends here while the pending actions are still locked, so no tool
                // action can start before it exits.
                exitProcess(0)
            }
        } catch (e: Throwable) {
            event(finished, failed)
            Logger.error(e, "The update of the application failed: ${e.message}")
            // The snackbar text falls back to the build's name when the exception has no message.
            uiGlobalState.launch { snackbarManager.showSnackbar(SnackbarInfo.updateError(e.message ?: item.presentableFullNameAndVersion)) }
        } finally {
            // Reached only after a successful tryLock, because a failed tryLock returns before the
            // try begins.
            myUpdateLock.unlock()
        }
    }

    /** The program of an installed build: the bundle's executable on macOS, else the package's command. */
    private fun getExecutable(item: LocalFeedItem): File? =
        if (OS.isMac) PlistHelper.resolveExecutablePath(item.applicationDir)
        else (File(item.installDir) / item.feedItem.`package`.command).takeIf { it.isFile }

    companion object {
        /** Whether [applicationType] is this application's own type in the feed. */
        fun isSelf(applicationType: String): Boolean = applicationType == Build.ApplicationCode
    }
}
