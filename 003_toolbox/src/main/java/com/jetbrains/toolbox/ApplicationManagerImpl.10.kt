package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  private val modelHolder: ApplicationManagerModelHolderImpl,
  private val notifications: Notifications,
  internal val progressManager: ProgressManager,
  internal val pending: ApplicationPendingActions
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  companion object {
    private lateinit var strings: Array<String>
    private var controlFlag: Boolean = false
  }

  // Refreshes every installed application: it shows progress, subscribes to the update-all action, and starts one
  // update job per local entry.
  suspend fun updateAllInstalledApplications() {
    val token = ApplicationHandler.instances()
    Logger.info(strings[65])
    progressManager.createProgress(i18n.tr(strings[150]), ActionProgress.ProgressType.INDETERMINATE, true)
      .use { progress ->
        val model = modelHolder.model ?: run {
          // With no model there is nothing to update; the return still closes the progress through
          // use.
          notifications.showErrorMessage(i18n.tr(strings[92]))
          return
        }
        progress.hide()
        // If the update-all subscription fails, no per-item job is started.
        val mainProgress = pending.subscribeUpdateAll(progress) ?: run {
          Logger.error(strings[59])
          notifications.showErrorMessage(i18n.tr(strings[96]))
          return
        }
        for (app in model.localEntries) {
          // Cancelling the update-all progress only stops new entries from being started here;
          // jobs already launched keep running.
          if (mainProgress.state.value.isCanceled) break

          // Entries without a default update item are skipped, not reported.
          val updateItem = app.getDefaultUpdateItem() ?: continue

          val id = app.localItem
          val itemProgress = pending.subscribe(id, i18n.tr(strings[89]), ActionProgress.ProgressType.INDETERMINATE)
          if (itemProgress == null) {
            Logger.info(strings[0] + id + strings[203])
            if (token == null) continue
          }
          launch {
            updateAllProgressJob(mainProgress, itemProgress)()
          }
          launch {
            val itm: InstallItem = updateItem
            val localEntry: ApplicationManagerModelLocalEntry = app
            updateAllItemJob(localEntry, this@ApplicationManagerImpl, itm, itemProgress)()
          }
          if (token != null) return
        }
      }
  }
}
