/*
 * Two confirmation screens for a proposal that came from a link or an invitation: one for a tool
 * to install, one for an enterprise machine configuration. Each reads its managers from
 * composition locals, shows the proposal in a View, and puts a default confirm button and a Cancel
 * button in the footer. Confirm starts the work in the manager's own coroutine scope and goes to
 * the main screen at once, without waiting for the work to finish. Cancel only navigates.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalFeedjetManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import components.layout.View
import compose.components.decorations.SecondaryText
import jewel.Button
import jewel.ImageFromDataUrl
import jewel.unit
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen

/** A tool that a link proposes to install: Install hands it to the feed manager, Cancel drops it. */
@Composable
fun ProposeInstall(feedItem: RemoteFeedItem) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val feedjetManager = LocalFeedjetManager.current
    val applicationManager = LocalApplicationManager.current
    View(footer = {
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            // The install job runs in the application manager's scope, not this screen's, so it
            // keeps running after the next line removes this screen.
            Button(text = i18n.tr("Install"), onClick = {
                applicationManager.launch { feedjetManager.installFeedjet(feedItem) }
                navigator.navigate(Screen.Main)
            }, isDefault = true)
            Button(text = i18n.tr("Cancel"), onClick = { navigator.navigate(Screen.Main) })
        }
    }) {
        ImageFromDataUrl(feedItem.iconUrl, feedItem.name)
        Text(feedItem.name, style = MaterialTheme.typography.h6)
        // Version and build are joined with a single space.
        SecondaryText("${feedItem.version} ${feedItem.build}")
    }
}

/** The enterprise configuration that an invitation proposes: Accept makes it the machine's, Cancel drops it. */
@Composable
fun ProposeEnterpriseConfig(machineConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    View(footer = {
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            // As with Install, acceptance runs in the enterprise manager's scope, so leaving the
            // screen right afterwards does not cancel it.
            Button(text = i18n.tr("Accept"), onClick = {
                enterpriseConfigManager.launch { enterpriseConfigManager.acceptConfigFromLink(machineConfig) }
                navigator.navigate(Screen.Main)
            }, isDefault = true)
            Button(text = i18n.tr("Cancel"), onClick = { navigator.navigate(Screen.Main) })
        }
    }) {
        // The suggestion is shown as its toString() text, with no other formatting.
        Text(machineConfig.toString(), style = MaterialTheme.typography.body1)
    }
}
