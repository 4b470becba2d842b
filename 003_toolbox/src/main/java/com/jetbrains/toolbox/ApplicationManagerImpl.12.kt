package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    internal val locals: LocalApplications,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    private val settings: ChannelSettingsManager,
    internal val settingsManager: SettingsManagerImpl,
    private val _state: MutableStateFlow<ModelJson>,
    private var myReorderLock: Mutex
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {
companion object {
private lateinit var messages : Array<String>
private var predicateFlag : Boolean = false
}
    override  suspend fun reorderSubitems( applicationType : String,  channelId : String,  subitemsPaths : List<String>) {
        val toolEntry = modelHolder.model.findLocalEntry(applicationType, channelId)
        if(toolEntry == null) {
            notifications.showErrorMessage(messages[188])
            return
        }
        // The entry lookup runs before the lock; only the settings write is serialized with tool
        // reordering.
        myReorderLock.withLock {
            settings.updateSettings(toolEntry.channel, { channelSettings -> channelSettings.copy(subitemsOrder = subitemsPaths) });

        }
    }

    override  suspend fun reorderTools( toolKeys : List<ApplicationIdAndChannel>,  key : String) {
        // One lock guards both updates, so concurrent reorders cannot interleave the state list
        // and the stored ordering. reorderSubitems takes the same lock.
        myReorderLock.withLock {
            // Local entries follow the order of toolKeys; keys without a local entry are skipped
            _state.update { oldState ->
                val localModels = toolKeys.mapNotNull { toolKey ->
                    oldState.local.find { it.feedItem.applicationType == toolKey.applicationId && it.channelId == toolKey.channelId }
                }
                // This replaces the whole local list, so any local entry whose key is absent from
                // toolKeys is dropped from the state.
                oldState.copy(local = localModels)
            }

            settingsManager.settings.update { oldState ->
                when {
                    // Only a key equal to messages[2] writes guideList; every other key, unknown
                    // ones included, writes manualList.
                    key == messages[2] -> oldState.copy(ordering = oldState.ordering.copy(guideList = toolKeys))
                    else -> oldState.copy(ordering = oldState.ordering.copy(manualList = toolKeys))
                }
            }
        }
    }

    override  suspend fun saveChannelSettings( applicationType : String,  channelId : String,  settingsJson : ChannelSettings) {
        val toolEntry = modelHolder.model.findLocalEntry(applicationType, channelId)
        if(toolEntry == null) {
            notifications.showErrorMessage(messages[188])
            return
        }
        // On failure the error is shown and logged, and the feed refresh and handler notice are
        // both skipped.
        try {
            settings.saveChannelSettings(toolEntry.localItem, settingsJson)
        } catch(e : Throwable) {
            val ex = messages[37] + e.message
            notifications.showErrorMessage(ex)
            Logger.info(ex)
            return
        }
        Logger.debug(messages[186] + toolEntry.rootItem + messages[228] + settingsJson)
        val toolId : LocalFeedItem = toolEntry.localItem;
        // Runs only after a successful save, and the feed refresh comes before the notice.
        locals.updateLocalFeed()
        notifyApplication({ handler -> handler.saveChannelSettingsNotice(toolId)})
    }

    suspend fun renameApplication( applicationType : String,  channelId : String,  customName : String) {
        val toolEntry = modelHolder.model.findLocalEntry(applicationType, channelId)
        if(toolEntry == null) {
            notifications.showErrorMessage(messages[188])
            return
        }
        // Detected and legacy installations cannot be renamed
        if(toolEntry.isDetected || toolEntry.isLegacy) return
        // If the update throws, handlers receive no rename notice.
        try {
            settings.updateSettings(toolEntry.channel, { channelSettings -> channelSettings.copy(customName = customName) })
        } catch(e : Throwable) {
            notifications.showErrorMessage(i18n.tr(messages[95]));
            Logger.info(messages[185] + toolEntry.rootItem + messages[75] + e.message)
            return
        }
        notifyApplication({ handler -> handler.renameApplicationNotice(toolEntry)})
    }

}
