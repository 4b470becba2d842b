/*
 * Shows the what's-new notes for one build of a tool, with an install footer. It hides the whole
 * view once that build counts as installed. The installed flag comes from collecting the
 * application manager state, finding the remote item for applicationId, and checking its local
 * entry and installed builds.
 */
package compose.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import components.layout.View
import compose.views.tools.available.components.ToolInstallFooter

@Composable
fun WhatsNew(
    toolVersion: ApplicationManagerModelRemoteFeedItem,
    applicationId: String
) {
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current

    val state by applicationManager.state.collectAsState()

    val remote = state.remote
    // first throws NoSuchElementException when no remote item has this applicationType, so
    // applicationId must be present in state.remote.
    val item = remote.first { it.feedItem.applicationType == applicationId }
    val entry = state.matchLocalEntry(item, toolVersion.build)
    val progress = entry?.progress
    val installedBuilds = item.installedBuilds
    // Recomputed only when progress or the number of installed builds changes. For example, no
    // progress with the build listed gives true.
    val isInstalled by remember(progress, installedBuilds.size) {
        mutableStateOf(progress == null && installedBuilds.contains(toolVersion.build))
    }
    val visible = isInstalled
    // The view stays visible while the build is missing or still has progress.
    View(
        visible = !visible,
        footer = {
            ToolInstallFooter(
                application = item,
                buildToInstall = toolVersion,
                false,
                onClick = WhatsNewClickHandler(
                    statisticsManager,
                    toolVersion
                )
            )
        }
    ) {
        // When the build has no whatsNew text, the body stays empty.
        toolVersion.whatsNew?.let { compose.components.WhatsNew(it) }
    }
}
