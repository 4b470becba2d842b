package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    internal val locals: LocalApplications,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    internal val progressManager: ProgressManager,
    internal val pending: ApplicationPendingActions,
    private val settings: ChannelSettingsManager,
    internal val settingsManager: SettingsManagerImpl,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

    /**
     * Manual runs (scheduled false) show an inferior progress and keep one version; scheduled runs
     * are hidden and keep as many as the channelHistory setting says.
     */
    suspend fun purgeOldVersions(scheduled : Boolean) {
        Logger.info(strings[53])
        val model = modelHolder.model
        val title = i18n.tr(strings[177])
        val type = if(!scheduled) com.jetbrains.toolbox.ActionProgress.ProgressType.INFERIOR else com.jetbrains.toolbox.ActionProgress.ProgressType.HIDDEN
        val progress = progressManager.createProgress(title, type)
        try {
            val iterator = model.localEntries.iterator()
            while(true) {
                if (!iterator.hasNext()) break;
                val entry = iterator.next()
                // Detected entries are skipped, so only their own installs are ever purged.
                if(entry.isDetected) continue
                // The setting is read again for each entry, so a change made mid-run applies to
                // later entries.
                val versionsToKeep = if(!scheduled) 1 else{ settingsManager.settings.value.channelHistory }
                if (entry.installedItems.count() > versionsToKeep) {
                    // The current install dir is always kept; with two versions kept, the instant-rollback one too
                    val latestDirs = mutableListOf(entry.localItem.installDir)
                    if(versionsToKeep == 2) {
                        var rollbackItem = entry.instantRollbackItem
                        if(rollbackItem != null) { latestDirs.add(rollbackItem.installDir)};
                    }
                    val subTitle = i18n.tr(strings[7])
                    val subType = if(!scheduled) com.jetbrains.toolbox.ActionProgress.ProgressType.INFERIOR else com.jetbrains.toolbox.ActionProgress.ProgressType.HIDDEN
                    val subProgress = pending.subscribe(entry.localItem, subTitle, subType)
                    // A null subscription means this entry gets no progress; it is logged and
                    // skipped rather than cleaned without one.
                    if(subProgress == null) {
                        Logger.info(strings[15] + entry.localItem + strings[26])
                        continue
                    }
                    launch {
                        forwardSubProgress(progress, subProgress)
                    }
                    try {
                        runCleanUpAction(entry.installedItems, latestDirs, subProgress)
                    } catch (e : Throwable) {
                        Logger.error(e)
                    }
                    finally {
                        // The local feed is refreshed after each entry, even on failure, and once
                        // more when the loop ends.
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

    suspend fun openProject(projectPath : String, item : OpenItem,openItems : List<OpenItem>) {
        // A missing path is reported to the user and nothing is launched.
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
        // Fallback order: the entry's own item, a detected item of the same type, then a
        // dominating entry, then the first installed open item with a local entry.
        val foundItem = if(entryItem != null) { entryItem }else{ findVsFeedItem(locals.localDetectedFeed,item.applicationType) }
        if(foundItem!=null) {
            localItem = foundItem
        }else {
            // The stored default for this project is cleared before falling back.
            settingsManager.settings.update { it.setProjectDefaultOpenItem(projectPath, null) }
            val dominatingEntries = findDominatingActivationItem(model.localEntries, item.applicationType)
            if(dominatingEntries.isEmpty()) {
                for (openItem in openItems) {
                    if(!openItem.installed) continue
                    val openEntry = model.findLocalEntry(openItem.applicationType, openItem.channelId)
                    if(openEntry != null) { localItem = openEntry.localItem; break }
                }
            }
            else{ localItem = dominatingEntries[0].localItem}
        }
        if(localItem==null) {
            Logger.error(strings[213] + projectPath)
            val message = i18n.tr(strings[56], projectPath, item.title)
            notifications.showErrorMessage(message)
            return
        }else {
            val target = localItem
            Logger.info(strings[5] + projectPath + " " + target)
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
}
