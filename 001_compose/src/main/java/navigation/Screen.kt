package navigation

import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import compose.views.settings.Fields

/**
 * The screens of the window. [id] tells screens apart (navigation to the shown screen does nothing, and the
 * saved state of each screen is kept under it); a screen with [canGoBack] is remembered when the window
 * navigates away from it, so that back() returns to it; [title] is shown on the back link of the next screen.
 */
sealed class Screen(val id: String, val canGoBack: Boolean = true, val title: String? = null) {
    object Main : Screen("main")
    data class Settings(val scrollToField: Fields? = null) : Screen("settings")
    object TestWhatsNew : Screen("test-whats-new")
    object ThirdParty : Screen("third-party")
    data class InstalledToolSettings(val idAndChannel: ApplicationIdAndChannel, val installedViaLink: Boolean) :
        Screen("tool-settings:$idAndChannel")
    data class AvailableTool(val applicationId: String, val name: String) :
        Screen("available-tool:$applicationId", title = name)
    data class ToolVersions(val applicationId: String, val name: String) :
        Screen("tool-versions:$applicationId", title = name)
    object EndUserAgreement : Screen("end-user-agreement", canGoBack = false)
    object KitchenSink : Screen("kitchen-sink")
    data class WhatsNewInInstalledTool(
        val toolVersion: ApplicationManagerModelRemoteFeedItem,
        val applicationIdAndChannel: ApplicationIdAndChannel,
        val isDetected: Boolean,
        val installedViaLink: Boolean,
    ) : Screen("whats-new-installed:$applicationIdAndChannel:${toolVersion.build}", title = toolVersion.name)
    data class WhatsNewInAvailableTool(val toolVersion: ApplicationManagerModelRemoteFeedItem, val applicationId: String) :
        Screen("whats-new-available:$applicationId:${toolVersion.build}", title = toolVersion.name)
    data class WhatsNewInApp(val updateInfo: UpdateInfo) : Screen("whats-new-app")
    data class WhatsNewInCurrentApp(val currentFeedItem: RemoteFeedItem) : Screen("whats-new-current-app")
    object LeftoverIDEDirectories : Screen("leftover-ide-directories")
    data class LicenseAgreement(val toolAndItem: ToolAndItem) : Screen("license-agreement", canGoBack = false)
    data class ProposeInstall(val feedItem: RemoteFeedItem) :
        Screen("propose-install:${feedItem.applicationType}", canGoBack = false)
    data class ProposeEnterpriseConfig(val machineConfig: ToolboxEnterpriseMachineConfigSuggestion) :
        Screen("propose-enterprise-config", canGoBack = false)
    data class ModalAction(val message: String) : Screen("modal-action", canGoBack = false)

    companion object {
        // Flow markers of the obfuscated callers; they only keep what they are given
        private var markers: IntArray? = null

        fun markFlow(values: IntArray) {
            markers = values
        }

        fun setMarkers(values: IntArray) {
            markers = values
        }
    }
}
