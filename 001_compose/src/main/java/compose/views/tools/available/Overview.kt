/*
 * The detail screen of a tool from the feed that is offered for install. It shows the feed item's
 * icon, name, version and build, then its description, homepage link, extra links and, when there
 * are several versions, a link to the others. The HTML overview is parsed with Jsoup when present;
 * otherwise the plain description is shown. The footer callback and each link click record a
 * statistics event under the available tools counter. WhatsNewClickHandler builds a handler that
 * records a click on a what's new page.
 */
package compose.views.tools.available

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import components.layout.View
import compose.components.HomepageLink
import compose.components.LinkButton
import compose.components.ToolLink
import compose.components.decorations.SecondaryText
import compose.jewel.Container
import compose.views.tools.available.components.ToolInstallFooter
import jewel.ImageFromDataUrl
import jewel.unit
import navigation.LocalNavigator
import navigation.Screen
import org.jsoup.Jsoup

/** An available tool: what it is, its links and versions, and its install footer while it is not installed. */
@Composable
fun Overview(remoteEntry: ApplicationManagerModelRemoteEntryModel) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val feedItem = remoteEntry.feedItem
    // visible is true only while the feed's build is not among the installed builds.
    View(
        visible = feedItem.build !in remoteEntry.installedBuilds,
        footer = {
            ToolInstallFooter(remoteEntry, feedItem, true) {
                // The footer callback records an action made with the mouse, together with the
                // tool's application type.
                statisticsManager.event(Counters.UI.AvailableTools, EventAction.Action + EventGenerator.Mouse + EventData.Tool(feedItem.applicationType))
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.unit)) {
                ImageFromDataUrl(feedItem.iconUrl, feedItem.name, Modifier.size(8.unit))
                Column {
                    Text(feedItem.name, style = MaterialTheme.typography.h6)
                    SecondaryText("${feedItem.version} ${feedItem.build}")
                }
            }
            val overview = feedItem.productOverview
            if (overview != null) {
                // Jsoup wraps the HTML in a full document, so body() is present even for a
                // fragment; Container renders its child nodes.
                Container(Jsoup.parse(overview.htmlDescription).body().childNodes())
            } else {
                Text(feedItem.description, style = MaterialTheme.typography.body2)
            }
            // An empty home URL hides the link; a click records the opened URL.
            if (feedItem.homeUrl.isNotEmpty()) {
                HomepageLink(i18n.tr("Homepage"), feedItem.homeUrl) {
                    statisticsManager.event(Counters.UI.AvailableTools, EventAction.Open + EventGenerator.Mouse + EventData.Link(feedItem.homeUrl))
                }
            }
            // If there is no overview or no extra links, nothing is shown; each link's click
            // records its own address.
            overview?.additionalLinks?.forEach { link ->
                ToolLink(link) {
                    statisticsManager.event(Counters.UI.AvailableTools, EventAction.Open + EventGenerator.Mouse + EventData.Link(link.link))
                }
            }
            // The link is hidden when the tool has only one version, since the list would hold
            // nothing else.
            if (remoteEntry.versions.size > 1) {
                LinkButton(i18n.tr("Other versions"), { navigator.navigate(Screen.ToolVersions(feedItem.applicationType, feedItem.name)) })
            }
        }
    }
}

/** Records that the install button of a what's new page was clicked. */
fun WhatsNewClickHandler(statisticsManager: StatisticsManager, toolVersion: ApplicationManagerModelRemoteFeedItem): () -> Unit = {
    statisticsManager.whatsNew(EventAction.Action, EventGenerator.Mouse, toolVersion)
}
