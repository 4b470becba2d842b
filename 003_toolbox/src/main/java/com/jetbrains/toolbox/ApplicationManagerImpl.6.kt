package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  private val locals: LocalApplications
  private val modelHolder: ApplicationManagerModelHolderImpl
  private val notifications: Notifications
  private val progressManager: ProgressManager
  private val pending: ApplicationPendingActions
  private val activationHandlers: List<ApplicationHandler>
  private val localApplicationsActiveHandler: LocalApplicationsActiveHandler
  private val statisticsManager: StatisticsManagerImpl

  /**
   * Rolls the installed entry back to its downgradeItem, then removes the build that was installed
   * before. Every early return still closes the progress through use.
   */
  suspend fun downgradeApplication(applicationType: String, channelId: String) {
    progressManager.createProgress(i18n.tr(strings[184]), ActionProgress.ProgressType.INDETERMINATE, true)
      .use { progress ->
        val installedBeforeUpdate = modelHolder.model.findLocalEntry(applicationType, channelId)

        if (installedBeforeUpdate == null) {
          notifications.showErrorMessage(strings[188])
        } else {

          Logger.info(strings[172] + installedBeforeUpdate.localItem)

          val toInstall = installedBeforeUpdate.downgradeItem

          if (toInstall == null) {
            notifications.showErrorMessage(i18n.tr(strings[112]))
          } else {
            val localInstance = installedBeforeUpdate.localItem
            val versionToInstallText = toInstall.remoteItem.presentableFullNameAndVersion
            val installedName = installedBeforeUpdate.rootItem.presentableFullNameAndVersion

            try {
              // This check runs before subscribing, so when it fails there is no install progress
              // to release.
              ApplicationUninstallAction.checkRunningApplications(File(localInstance.installDir), true)
            } catch (e: Throwable) {
              Logger.warn(strings[155] + localInstance + " " + e.message + strings[17])
              notifications.showErrorMessage(i18n.tr(strings[78], installedName, e.message))
              statisticsManager.event_DowngradeTool(
                strings[140], progress.idForFUS(), installedBeforeUpdate.applicationType,
                localInstance.build, toInstall.remoteItem.build
              )
              return
            }

            val installProgress = pending.subscribe(localInstance, progress)

            // A null subscription returns before the try/finally, so the local feed is not
            // refreshed on this path.
            if (installProgress == null) {
              Logger.error(strings[34] + installedName + strings[130] + versionToInstallText + strings[25])
              notifications.showErrorMessage(i18n.tr(strings[86], installedName, versionToInstallText))
              return
            }

            Logger.debug(strings[215] + toInstall)

            // The start event is sent only after both checks pass. A failed running check sends
            // only its failure event, and a null subscription sends none.
            statisticsManager.event_DowngradeTool(
              strings[49], progress.idForFUS(), installedBeforeUpdate.applicationType,
              localInstance.build, toInstall.remoteItem.build
            )

            try {
              val (resultLocalItem) = try {
                locals.install(toInstall, installedBeforeUpdate.channel, installProgress, activationHandlers)
              } catch (e: Throwable) {
                // A cancelled install is recorded with a different outcome and shows no error
                // message.
                if (installProgress.state.value.isCanceled) {
                  statisticsManager.event_DowngradeTool(
                    strings[234], progress.idForFUS(), installedBeforeUpdate.applicationType,
                    localInstance.build, toInstall.remoteItem.build, strings[206]
                  )
                } else {
                  Logger.error(e.message!!)

                  statisticsManager.event_DowngradeTool(
                    strings[234], progress.idForFUS(), installedBeforeUpdate.applicationType,
                    localInstance.build, toInstall.remoteItem.build, strings[140]
                  )

                  notifications.showErrorMessage(e.message!!)
                }
                // This return still passes through the finally below.
                return
              }

              Logger.debug(strings[155] + toInstall + strings[11])
              notifications.showInfoMessage(i18n.tr(strings[104], toInstall.remoteItem.presentableFullNameAndVersion))

              try {
                // The old build is removed only after the downgrade installed. If removal fails,
                // the rollback handler, success event and skipUpdate are all skipped.
                removeBuild(localInstance, installProgress)
              } catch (e: Throwable) {
                Logger.warn(strings[155] + localInstance + strings[166] + e.message)
                notifications.showErrorMessage(i18n.tr(strings[143], e.message))

                statisticsManager.event_DowngradeTool(
                  strings[234], progress.idForFUS(), installedBeforeUpdate.applicationType,
                  localInstance.build, toInstall.remoteItem.build, strings[140]
                )
                return
              }

              localApplicationsActiveHandler.onAppRollback(localInstance, resultLocalItem, false)

              statisticsManager.event_DowngradeTool(
                strings[234], progress.idForFUS(), installedBeforeUpdate.applicationType,
                localInstance.build, toInstall.remoteItem.build, strings[236]
              )

              notifyApplication { x -> x.downgradeFinished(resultLocalItem, localInstance) }

              // This is the feed item of the build that was just removed, not the one installed.
              val updateWeTriedToInstall = localInstance.feedItem
              skipUpdate(installedBeforeUpdate, updateWeTriedToInstall)
            } finally {
              // Refresh the local feed and release the install progress on every path
              locals.updateLocalFeed()
              installProgress.close()
            }
          }
        }
      }
  }
}
