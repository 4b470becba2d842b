package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    internal val locals: LocalApplications,
    private val notifications: Notifications,
    private val settings: ChannelSettingsManager,
    private val activationHandlers: List<ApplicationHandler>,
    private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
    private val statisticsManager: StatisticsManagerImpl,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {
    companion object {
        // Shared string table of the class
        private lateinit var strings: Array<String>
    }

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

    private suspend fun runCleanUpAction(
        removeRemote: List<LocalFeedItem>,
        customFolders: List<String>,
        actionProgress: ActionProgress
    ) {

        locals.cleanUp(removeRemote, actionProgress, customFolders.map { File(it) }) { item ->
            notifyApplication { handler -> handler.onCleanUp(item) }
        }

    }

    suspend fun doUpdateApplication(local: ApplicationManagerModelLocalEntry, installItem: InstallItem, lifetime: ActionProgress, isAutoUpdate: Boolean, isUpdateAll: Boolean = false): LocalFeedItem? {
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
            when {
                lifetime.state.value.isCanceled() -> {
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
                    if (!isAutoUpdate) {
                        notifications.showErrorMessage(throwable.message!!)
                    }
                }
            }
            return null
        }

        val localFeedItem = result.first

        val localUpdate = result.second

        Logger.debug(strings[155] + installItem + strings[9])
        settings.updateSettings(localFeedItem.channel) { channelSettings -> channelSettings.updatedFor(installItem) }
        notifyApplication { handler -> handler.onUpdate(localFeedItem, local) }

        localApplicationsActiveHandler.onAppUpdate(localFeedItem)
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
}
