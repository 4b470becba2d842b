package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** What the window and the link handlers ask of the tools: ApplicationManagerImpl implements it. */
interface ApplicationManager : CoroutineScope {
  /** The model as the UI shows it. */
  val state: StateFlow<ModelJson>

  val onModelUpdated: Slot<ModelUpdateReason>
  val onApplicationUpdated: Slot<LocalFeedItem>
  /** Fired when an install waits for the user to accept a tool's licence agreement. */
  val onAskToAcceptLicenseAgreement: Slot<ToolAndItem>

  suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)
  suspend fun checkForUpdates()

  suspend fun installApplication(applicationType: String, build: String): Result<LocalFeedItem>
  suspend fun uninstallApplication(applicationType: String, channelId: String)
  suspend fun updateApplication(applicationType: String, channelId: String)
  suspend fun updateLocalApplication(applicationType: String, channelId: String)
  /** Updates every installed tool that has a default update, detected ones as [update] does. */
  suspend fun updateAllInstalledApplications()
  suspend fun rollbackApplication(applicationType: String, channelId: String)
  suspend fun downgradeApplication(applicationType: String, channelId: String)
  suspend fun repairApplication(applicationType: String, channelId: String)
  suspend fun removeFromList(applicationType: String, channelId: String)
  suspend fun skipDefaultUpdateItem(applicationType: String, channelId: String)

  suspend fun activateApplication(applicationType: String, channelId: String, subitem: ToolOpenItem.FeedItem?)
  suspend fun launchApplication(applicationType: String, channelId: String)
  suspend fun startApplication(applicationType: String, channelId: String, arguments: List<String>)
  suspend fun openProject(projectPath: String, item: OpenItem, openItems: List<OpenItem>)
  suspend fun openInstallationFolder(applicationType: String, channelId: String)
  suspend fun openUserVmOptionsFile(applicationType: String, channelId: String, osIntegrationManager: OSIntegrationManager)

  /** Called from plain click handlers: starts the update of [entry] and returns at once. */
  fun update(entry: ApplicationManagerModelLocalEntryModel)
  /** Called from plain click handlers: opens [path] in the system file manager. */
  fun openInFileManager(path: String)

  suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement)
  suspend fun applySettingsModel(applicationType: String, channelId: String, model: ToolSettingsModel)
  suspend fun saveChannelSettings(applicationType: String, channelId: String, settingsJson: ChannelSettings)
  suspend fun reorderSubitems(applicationType: String, channelId: String, subitemsPaths: List<String>)
  suspend fun reorderTools(toolKeys: List<ApplicationIdAndChannel>, key: String)
  suspend fun updateToolsInstallLocation(newInstallLocation: String)
}
