/*
 * Lists each manually installed tool and adds a spacer below them when any other tool group is
 * visible. Each row is keyed by application type and channel, so Compose keeps per-row state with
 * the right tool when the list changes order. All rows share one uninstall callback that writes
 * the chosen tool into the uninstalling state.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.ToolUninstallInfo
import compose.components.layout.CollapsibleColumnScope

@Composable
internal fun CollapsibleColumnScope.ManuallyInstalledToolsContent(
  manuallyInstalledTools: List<ApplicationManagerModelLocalEntryModel>,
  uninstallingToolState: MutableState<ToolUninstallInfo?>,
  autoInstalledGroupVisible: Boolean,
  onlineGroupVisible: Boolean,
  availableGroupVisible: Boolean,
  onToolLaunching: () -> Unit,
  applicationManager: ApplicationManager,
  statisticsManager: StatisticsManager,
  onToolLaunched: () -> Unit
) {
  manuallyInstalledTools.forEach {
    key(ApplicationIdAndChannel(it.feedItem.applicationType, it.channelId)) {
      ManuallyInstalledTool(
        model = it,
        onUninstalling = remember(uninstallingToolState) { SetUninstallingToolInfo(uninstallingToolState) },
        onLaunch = ManuallyInstalledToolLaunchHandler(onToolLaunching, applicationManager, statisticsManager, it, onToolLaunched)
      )
    }
  }
  val areOtherGroupsVisible = autoInstalledGroupVisible || onlineGroupVisible || availableGroupVisible
  if (areOtherGroupsVisible) {
    ToolsGroupSpacer()
  }
}
