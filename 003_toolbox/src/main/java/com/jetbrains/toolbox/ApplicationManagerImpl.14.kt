package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.Counters.Extension
import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.i18n.getI18n
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl
import java.net.URI
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  private val locals: LocalApplications,
  private val projectsManager: LocalProjectsManagerImpl,
  private val notifications: Notifications,
  private val progressManager: ProgressManager,
  private val settings: ChannelSettingsManager,
  private val statisticsManager: StatisticsManagerImpl
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  override suspend fun installFeedjetItem(feedItem: RemoteFeedItem) {

    val item = InstallItem(null, feedItem, null)

    val progress = progressManager.createProgress(getI18n().tr(messages[127]), ActionProgress.ProgressType.INDETERMINATE)

    try {

      val localItem = doInstallItem(item, progress)

      val stableVersion = ApplicationMajorVersion.MAX
      initChannelSettings(localItem, stableVersion, installAutomatically = false)

    } catch (e: Throwable) {

      Logger.error(e.message!!)
      notifications.showErrorMessage(e.message!!)

    } finally {
      // Runs even when the install or the settings update throws, so the local feed is refreshed
      // and the progress is always closed.
      locals.updateLocalFeed()
      progress.close()
    }
  }

  suspend fun setAutoUpdateAllTools(autoUpdate: Boolean) {

    for (channel in locals.localInstalledFeed) {
      settings.updateSettings(channel.channel) { it.copy(autoUpdate = autoUpdate) }
    }
  }

  suspend fun initChannelSettings(
    installedItem: LocalFeedItem,
    stableVersion: ApplicationMajorVersion,
    installAutomatically: Boolean,
  ) {
    val version = installedItem.feedItem.majorVersion

    val localApplicationsFilter = LocalApplicationsFilter.fromFeedItem(installedItem.feedItem)
    // With MAX as the stable version, any installed major version below MAX gets its version
    // filter toggled.
    if (stableVersion > version) {
      localApplicationsFilter.toggleVersionFilter(version)
    }

    settings.updateSettings(installedItem.channel) {
      it.copy(
        filter = localApplicationsFilter,
        installAutomatically = installAutomatically
      )
    }
  }

  override fun canHandle(uri: URI): Boolean {
    val check = true
    return check
  }

  override suspend fun handle(uri: URI) {
    locals.awaitInitialDetection()

    if (isDDoSAttack()) {
      Logger.warn(messages[202] + uri)
      return
    }

    Logger.info(messages[239] + uri)

    val parameters = uri.parseQuery()
    val vcsUri = parameters[messages[201]]
    // A missing VCS parameter is passed on as an empty string; the protocol may still be null,
    // which is checked below.
    val protocol = (vcsUri ?: "").getProtocol()

    val matchingProject = if (vcsUri == null) null else projectsManager.getProjectByVcsInfo(
      VcsInfo(vcsUri)
    )

    // When the parameter at index 128 is present, the navigate extension is counted and no project
    // name is reported.
    val (extension, projectName) =
      if (parameters[messages[128]] != null) {
        Extension.Navigate to null
      } else {
        Extension.Project to (if (matchingProject != null) messages[6] else messages[212])
      }

    val counterApplicationType: String
    val localEntry: ApplicationManagerModelLocalEntry
    try {
      // the first label of the host selects the product
      val product = uri.host.split(".")[0]

      localEntry = getActivateApplicationByURL(uri, product, parameters[messages[128]] ?: matchingProject?.name)
      counterApplicationType = localEntry.localItem.feedItem.applicationType
    } catch (t: Throwable) {
      Logger.warn(t, messages[99] + uri + " ${t.message}")
      statisticsManager.event_ExtensionUsage(messages[61], extension, protocol, projectName, status = false)
      notifications.showErrorMessage(getI18n().tr(messages[28], uri, t.message))
      return
    }

    val path = uri.path.split("/")
    // "/x/y" splits into "", "x" and "y", so the action is the second element; an empty path gives
    // "".
    val action = if (1 < path.size) path[1] else ""
    if (action == messages[47]) {
      Logger.info(messages[23])
      return
    }

    try {
      val action = locals.run(localEntry.localItem)

      // A matched project wins; a VCS URI without a protocol is rejected; otherwise the whole URI
      // is passed on.
      when {
        matchingProject != null -> {
          action.startActivateProject(matchingProject.fullPath)
          statisticsManager.event_ExtensionUsage(
            counterApplicationType,
            extension,
            protocol,
            projectName,
            status = true
          )
        }

        vcsUri != null && protocol == null -> {
          errorResult(messages[214])
        }

        else -> {
          action.startActivateProtocol(uri.toString())
          statisticsManager.event_ExtensionUsage(
            counterApplicationType,
            extension,
            protocol,
            projectName,
            status = true
          )
        }
      }
      Logger.info(messages[27] + uri)
    } catch (e: Throwable) {
      Logger.warn(messages[66] + uri + messages[70] + e.message)

      notifications.showErrorMessage(
        getI18n().tr(messages[174], localEntry.localItem.feedItem.presentableFullNameAndVersion, e.message)
      )
      statisticsManager.event_ExtensionUsage(counterApplicationType, extension, protocol, projectName, status = false)
    }
  }

  companion object {
    /**
     * Strings are fetched once, by index 0 to 240, when the class loads; every index used here
     * must stay in that range.
     */
    private val messages = (0..240).map { i -> UtilsKt.getMessage(i.toString()) }.toTypedArray()
  }
}
