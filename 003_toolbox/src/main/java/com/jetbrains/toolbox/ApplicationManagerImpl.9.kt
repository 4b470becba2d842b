package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.getI18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  internal val progressManager: ProgressManager
  internal val pending: ApplicationPendingActions
  internal val locals: LocalApplications
  private val notifications: Notifications
  private val modelHolder: ApplicationManagerModelHolderImpl

  companion object {
    private var flag: Boolean = false
    private val strings: Array<String>
  }

  /**
   * Each missing prerequisite (local entry, default update item, subscription) stops the update
   * with an error notification before any work starts.
   */
  suspend fun updateLocalApplication(applicationType: String, channelId: String) {
    // The progress is closed by use on every exit, including the early returns below.
    progressManager.createProgress(getI18n().tr(strings[89]), ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->

      val item = modelHolder.model.findLocalEntry(applicationType, channelId)
      if (item == null) {
        notifications.showErrorMessage(strings[188])
        return
      } else {
        Logger.info(strings[158] + item.localItem)
      }

      val updateItem = item.getDefaultUpdateItem()
      if (updateItem == null) {
        notifications.showErrorMessage(getI18n().tr(strings[84]))
        return
      }

      // The subscription is tied to the progress and is closed in the finally block below.
      val subscription = pending.subscribe(item.localItem, progress)
      if (subscription == null) {
        val remoteAppName = updateItem.remoteItem.presentableFullNameAndVersion
        Logger.error(strings[233] + remoteAppName + strings[162])
        notifications.showErrorMessage(getI18n().tr(strings[32], remoteAppName))
        return
      } else {
        Logger.debug(strings[42] + updateItem)

        // The local feed is refreshed and the subscription closed even when the update fails.
        try {
          doUpdateLocalApplication(updateItem, subscription, item.rootItem.build)
        } finally {
          locals.updateLocalFeed()
          subscription.close()
        }
      }
    }
  }
}
