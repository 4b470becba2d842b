package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  private val locals: LocalApplications,
  private val modelHolder: ApplicationManagerModelHolderImpl,
  private val notifications: Notifications,
  private val pending: ApplicationPendingActions
)
  : ApplicationManager
  , RemoteFeedItemInstallHandler
  , ProtocolHandler {

  /*
   * Looks up the local entry, reports errors through the notifications, runs the
   * uninstall under a progress handle, and refreshes the local feed before closing
   * the progress.
   */
  override suspend fun uninstallApplication(applicationType: String, channelId: String) {
    val entry = modelHolder.model.findLocalEntry(applicationType, channelId)
    // A missing entry only notifies; it returns without throwing.
    if (entry == null) {
      notifications.showErrorMessage(messages[107])
      return
    }

    val item = entry.localItem
    Logger.info(messages[122] + item)
    val progress = pending.subscribe(item,
      if (applicationType == messages[55]) i18n.tr(messages[149]) else i18n.tr(messages[21]),
      ActionProgress.ProgressType.INDETERMINATE)
    // Without a progress handle the uninstall never starts: the error is shown and
    // UninstallFailedException thrown.
    if (progress == null) {
      val name = item.feedItem.presentableFullNameAndVersion
      val message = if (applicationType == messages[93]) i18n.tr(messages[76], name) else i18n.tr(messages[180], name)
      Logger.error(messages[211] + name + messages[156] + item)
      notifications.showErrorMessage(message)

      throw UninstallFailedException(messages[33])
    }

    try {
      doUninstallApplication(entry, progress)
    } catch (throwable: Throwable) {
      // Any Throwable is rethrown as UninstallFailedException, with fallback text when the cause
      // has no message.
      throw UninstallFailedException(throwable.message
                                     ?: ((if (applicationType == messages[93]) messages[210] else messages[145]) + messages[144]))
    } finally {
      // Runs even when the uninstall fails, so the local feed is refreshed before the progress
      // closes.
      locals.updateLocalFeed()
      progress.close()
    }
  }

  companion object {
    private lateinit var messages: Array<String>
    private var stateFlag: Boolean = false
  }
}
