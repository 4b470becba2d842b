package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl : ApplicationManager,
  RemoteFeedItemInstallHandler,
  ProtocolHandler {
  private val modelHolder: ApplicationManagerModelHolderImpl
  private val notifications: Notifications
  internal val progressManager: ProgressManager
  internal val pending: ApplicationPendingActions

  // Runs the default update of a local application under an indeterminate progress,
  // reporting an error when the entry, its update or a free pending slot is missing.
  override suspend fun updateApplication(applicationType: String, channelId: String) {
    // The progress is opened before the lookup so every exit path, including the early return,
    // closes it through use.
    progressManager.createProgress(
      i18n.tr(strings[63]),
      ActionProgress.ProgressType.INDETERMINATE,
      cancellable = true
    ).use { progress ->
      val entry = modelHolder.model.findLocalEntry(applicationType, channelId)
      if (entry == null) {
        notifications.showErrorMessage(strings[188])
        return
      }
      val currentVersion = entry.localItem
      Logger.info(strings[226] + currentVersion)
      val updateItem = entry.getDefaultUpdateItem(
        immediateCheck = true
      )
      // A missing update item is reported as an error, not a silent no-op.
      if (updateItem == null) {
        notifications.showErrorMessage(i18n.tr(strings[134]))
      } else {
        // The update runs only with the progress returned here; a null subscription skips it and
        // only logs and reports an error.
        val actionProgress = pending.subscribe(entry.localItem, progress)
        if (actionProgress == null) {
          val updateFullNameVersion = updateItem.remoteItem.presentableFullNameAndVersion
          Logger.error(strings[98] + updateFullNameVersion + strings[179])
          notifications.showErrorMessage(i18n.tr(strings[224], updateFullNameVersion))
        } else {
          updateApplication(entry, updateItem, actionProgress, false)
        }
      }
    }
  }

  companion object {
    // Assigned by the class's static initializer
    private val strings: Array<String>
  }
}
