package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  companion object {
    private lateinit var messages: Array<String>
    var controlFlag: Boolean = false
  }
  private val modelHolder = ApplicationManagerModelHolderImpl()
  internal lateinit var locals: LocalApplications
  internal lateinit var pending: ApplicationPendingActions
  internal lateinit var settingsManager: SettingsManagerImpl
  private lateinit var statisticsManager: StatisticsManagerImpl
  private lateinit var notifications: Notifications
  private lateinit var localApplicationsActiveHandler: LocalApplicationsActiveHandler

  override suspend fun rollbackApplication(applicationType: String, channelId: String) {
    // With no local entry for this type and channel, an error is shown and nothing else runs.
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
    if (installedItems.size < (settingsManager.settings.value as SelfSettings).channelHistory || rollback == null) {
      Logger.error(messages[170])
      notifications.showErrorMessage(messages[80])
      return
    }

    val localItemName = localItem.feedItem.presentableFullNameAndVersion
    try {
      // Runs before progress is subscribed, so a failure here leaves nothing to close.
      ApplicationUninstallAction.Companion.checkRunningApplications(File(current.installDir), true)
    } catch (e2: Throwable) {
      val message = e2.message
      Logger.warn(messages[141] + current + " " + message + messages[157])
      notifications.showErrorMessage(i18n.tr(messages[14], localItemName, e2.message))
      statisticsManager.event_RollbackTool(localEntry.applicationType, current.build, rollback.build, messages[140])
      return
    }

    val s = i18n.tr(messages[85])
    // subscribe can yield null; the rollback then stops before any build is touched.
    val progress: ActionProgress? = pending.subscribe(
      localItem,
      s,
      ActionProgress.ProgressType.INDETERMINATE
    )

    if (progress == null) {
      Logger.error(messages[24] + localItemName + messages[162] + installedItems.first())
      notifications.showErrorMessage(i18n.tr(messages[97], localItemName))
      statisticsManager.event_RollbackTool(localEntry.applicationType, current.build, rollback.build, messages[140])
      return
    }

    try {
      var throwable2: Throwable? = null

      // A failure while removing the build is reported and counted, and the return still passes
      // through the finally below.
      try {
        removeBuild(current, progress)
        Logger.debug(messages[155] + current + messages[175])
        localApplicationsActiveHandler.onAppRollback(current, rollback)
      } catch (e: Throwable) {
        throwable2 = e
      }

      if (throwable2 != null) {
        Logger.warn(messages[155] + current + messages[82] + throwable2.message)
        notifications.showErrorMessage(i18n.tr(messages[237], throwable2.message))
        statisticsManager.event_RollbackTool(localEntry.applicationType, current.build, rollback.build, messages[140])
        return
      }

      localApplicationsActiveHandler.onAppRollback(current, rollback)
      notifyApplication { handler -> handler.onRollback(rollback, current) }

      // Reached only after removal and the handler calls succeed without throwing.
      skipUpdate(localEntry, current.feedItem)
      statisticsManager.event_RollbackTool(
        localEntry.applicationType,
        current.build,
        rollback.build,
        messages[236]
      )

    } finally {
      // Runs on every path once progress exists, including the failure return, so the local feed
      // is refreshed and progress always closes.
      locals.updateLocalFeed()
      progress.close()
    }
  }

  override suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String) {
    val local = (modelHolder.model.findLocalEntry(applicationType, channelId) ?: run {
      notifications.showErrorMessage(messages[188])
      return
    })
    // With no default update item there is nothing to skip, and this returns silently, unlike the
    // error shown for a missing entry.
    val defaultUpdateItem = local.getDefaultUpdateItem() ?: return
    skipUpdate(local, defaultUpdateItem.remoteItem)
  }


}
