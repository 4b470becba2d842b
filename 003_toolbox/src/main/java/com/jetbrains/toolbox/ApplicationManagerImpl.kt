package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.ToolFreshnessManager
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

class ApplicationManagerImpl : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {
    private lateinit var modelBuilder: ApplicationManagerModelBuilder

    private lateinit var filter: ApplicationFilter

    internal lateinit var locals: LocalApplications

    private lateinit var remotes: RemoteApplicationsAccess

    private lateinit var projectsManager: LocalProjectsManagerImpl

    private lateinit var modelHolder: ApplicationManagerModelHolderImpl

    private lateinit var notifications: Notifications

    internal lateinit var progressManager: ProgressManager

    internal lateinit var pending: ApplicationPendingActions

    private lateinit var settings: ChannelSettingsManager

    internal lateinit var settingsManager: SettingsManagerImpl

    internal lateinit var storageManager: StorageManagerImpl

    private lateinit var downloadManager: DownloadManager

    private lateinit var updateManager: UpdateManagerImpl

    private lateinit var osLinks: OSLinks

    private lateinit var activationHandlers: List<ApplicationHandler>

    private lateinit var localApplicationsActiveHandler: LocalApplicationsActiveHandler

    private lateinit var settingsModelSectionProviders: List<SettingsModelSectionProvider>

    private lateinit var statisticsManager: StatisticsManagerImpl

    private lateinit var snackbarManager: SnackbarManager

    internal lateinit var toolFreshnessManager: ToolFreshnessManager

    private lateinit var accountManager: AccountManager

    private lateinit var coroutineContext: CoroutineContext

    internal lateinit var emitOnApplicationUpdated: Signal<LocalFeedItem>

    private lateinit var _checkingForUpdates: MutableStateFlow<Boolean>

    /**
     * Use this signal to notify that the model has changed.
     */
    private lateinit var emitOnModelUpdated: Signal<ModelUpdateReason>

    /**
     * Use this object to ensure thread safety when updating [_state].
     */
    private lateinit var updateModelMutex: Mutex

    private var myLastScheduledFeedRefresh: Instant? = null

    private lateinit var _state: MutableStateFlow<ModelJson>

    override val state: StateFlow<ModelJson>

    private lateinit var emitAskToAcceptLicenseAgreement: Signal<ToolAndItem>

    private val criticalGapMs: Long
    private var suspiciousCalls = 0
    private var lastActivatedAt: Instant? = null
    private var timeToNextActivationMs = 0L

    private lateinit var myReorderLock: Mutex

    companion object {
        private var decoderFlag = false
        private val decodedStrings: Array<String?>

        // Decodes the class's string table from length-prefixed chunks
        init {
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
    }
}
