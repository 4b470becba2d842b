package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  // <editor-fold desc="Private fields">

  private val emitAskToAcceptLicenseAgreement: Signal<ToolAndItem> = Signal()

  private lateinit var notifications: Notifications

  private lateinit var storageManager: StorageManagerImpl

  private lateinit var statisticsManager: StatisticsManagerImpl

  private lateinit var settingsManager: SettingsManagerImpl

  private lateinit var progressManager: ProgressManager

  private lateinit var modelHolder: ApplicationManagerModelHolderImpl

  private lateinit var locals: LocalApplications
  // </editor-fold>

  override suspend fun installApplication(applicationType: String, build: String): Result<LocalFeedItem> =
    progressManager.createProgress(
      if (applicationType == strings[93]) i18n.tr(strings[30])
      else i18n.tr(strings[4]),
      ActionProgress.ProgressType.INDETERMINATE, true
    ).use { progress ->
      val entry = modelHolder.getModel().findRemoteEntry(applicationType)
      if (entry == null) {
        notifications.showErrorMessage(strings[188])
        return@use Result.failure(IllegalStateException(strings[188]))
      }

      val item = entry.findInstallItem(null, applicationType, build)
      if (item == null) {
        notifications.showErrorMessage(i18n.tr(strings[54]))
        val text = "${strings[101]}$applicationType $build"
        Logger.error(text)
        return@use Result.failure(IllegalStateException(text))
      }

      val licenseAgreement = item.remoteItem.licenseAgreement
      if (licenseAgreement != null && licenseAgreement.required && !storageManager.isLicenseAgreementAccepted(
          licenseAgreement.fullHtml
        )
      ) {
        // Nothing is installed until the license is accepted. The user is asked to accept it and
        // this call returns a failure.
        emitAskToAcceptLicenseAgreement(ToolAndItem(entry.toJSON(), item.remoteItem))
        return@use Result.failure(IllegalStateException(strings[57]))
      }

      statisticsManager.event_InstallTool(
        strings[49], idForFUS(progress),
        item.remoteItem.applicationType, item.remoteItem.build,
      )

      // Any Throwable, including one from channel settings or statistics, becomes a failure
      // result.
      val result = try {
        val result = Result.success(
          doInstallItem(
            item,
            progress
          )
        )
        initChannelSettings(
          result.getOrThrow(),
          entry.rootItem.majorVersion,
          settingsManager.settings.value.tools.updateAllAutomatically
        )
        statisticsManager.event_InstallTool(
          strings[234], idForFUS(progress),
          item.remoteItem.applicationType, item.remoteItem.build, strings[236],
        )
        // Started without waiting for it, so the success result is returned before this task
        // finishes.
        launch { installApplicationTask(entry, this@ApplicationManagerImpl) }

        result
      } catch (e: Throwable) {
        // Used when the exception has no message of its own.
        val message = e.message ?: i18n.tr(strings[194])
        Logger.error(e, message)
        // A cancelled install is recorded with its own statistics value and shows no error message
        // to the user.
        if (progress.state.value.isCanceled) {
          statisticsManager.event_InstallTool(
            strings[234], idForFUS(progress),
            item.remoteItem.applicationType, item.remoteItem.build, strings[206],
          )
        } else {
          statisticsManager.event_InstallTool(
            strings[234], idForFUS(progress),
            item.remoteItem.applicationType, item.remoteItem.build, strings[140],
          )
          notifications.showErrorMessage(message)
        }
        Result.failure(e)
      } finally {
        // Runs on success, failure and cancellation alike, so the local feed is refreshed whenever
        // an install was attempted.
        locals.updateLocalFeed()
      }

      result
    }

  companion object {
    // String constants of this class, looked up by index.
    private lateinit var strings: Array<String>
  }

}
