package compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import navigation.LocalNavigator
import navigation.Screen
import unnamed.LINK_HOVER_COLOR

/** A text that runs [onClick] when clicked, in the link colour (underlined under the pointer). */
@Composable
fun LinkButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.body2,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    Text(
        label,
        modifier.clickable(source, null, onClick = onClick).pointerHoverIcon(PointerIcon.Hand),
        color = if (hovered) LINK_HOVER_COLOR.current() else MaterialTheme.colors.primary,
        textDecoration = if (hovered) TextDecoration.Underline else null,
        style = style,
    )
}

/** A link that opens [url] in the browser. */
@Composable
fun Link(
    text: String,
    url: String,
    style: TextStyle = MaterialTheme.typography.body2,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    val osIntegration = LocalOsIntegration.current
    LinkButton(text, {
        onClick()
        osIntegration.openUrl(url)
    }, modifier, style)
}

/** The link to the homepage; [onClick] is told of each click. */
@Composable
fun HomepageLink(text: String, url: String, onClick: () -> Unit) = Link(text, url, onClick = onClick)

/** A link of a tool or of this application ([link]'s title, opening its url); [onClick] is told of each click. */
@Composable
fun ToolLink(link: ApplicationManagerModelAdditionalLink, onClick: () -> Unit) = Link(link.name, link.link, onClick = onClick)

/** The link to what is new in the update of the installed tool [model]. */
@Composable
fun WhatsNewInToolLink(model: ApplicationManagerModelLocalEntryModel, source: EventSource) {
    val update = ApplicationManagerModelRemoteFeedItem.fromFeedItem(model.defaultUpdate?.feedItem ?: return)
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    LinkButton(LocalI18n.current.tr("What's new"), {
        statisticsManager.whatsNew(EventAction.Open, EventGenerator.Mouse, update, source)
        navigator.navigate(
            Screen.WhatsNewInInstalledTool(
                update,
                ApplicationIdAndChannel(model.feedItem.applicationType, model.channelId),
                model.isDetected,
                model.settings?.installedViaLink == true,
            )
        )
    })
}
