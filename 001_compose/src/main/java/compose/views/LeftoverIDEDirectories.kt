/*
 * Shows the directories left behind by removed IDEs, grouped by application, with delete actions.
 * The screen collects disk usage as state, groups its leftover entries by application and sums
 * each group into one DirectoryInfo. It passes the groups, the sums and three remembered states to
 * LeftoverIDEDirectoriesContent. The Delete All button only sets a confirm flag. TooltipContent
 * records a statistics event and opens one directory from a coroutine.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.util.DirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import components.layout.View
import compose.components.LinkButton
import compose.components.decorations.SecondaryText
import jewel.Button
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The directories that removed IDEs left behind, grouped by IDE, with their delete actions. */
@Composable
fun LeftoverIDEDirectories() {
    val i18n = LocalI18n.current
    val diskUsageManager = LocalDiskUsage.current
    val statisticsManager = LocalStatisticsManager.current
    val osIntegrationManager = LocalOsIntegration.current
    // collectAsState recomposes the screen whenever the disk usage state flow emits, so the list
    // follows each new value.
    val diskUsage by diskUsageManager.diskUsage.collectAsState()
    val infos = diskUsage.leftoverIDEDirectoryInfo
    val grouped = infos.groupBy { it.application }
    // Sums size and file count per application, counting a missing directoryInfo as zero, and
    // keeps the latest modification time, or EPOCH when none is known. Example: sizes 100 and null
    // with 3 and null files give size 100 and 3 files. The third argument is always 0.
    val combined = grouped.mapValues { (_, items) ->
        DirectoryInfo(
            items.sumOf { it.directoryInfo?.size ?: 0L }, items.sumOf { it.directoryInfo?.filesCount ?: 0 }, 0,
            items.mapNotNull { it.directoryInfo?.lastModified }.maxOrNull() ?: java.time.Instant.EPOCH,
        )
    }
    // Keyed on emptiness, this state is rebuilt with a fresh value whenever the list turns empty
    // or non-empty. Writes made to it between those changes survive other recompositions.
    val noDirectoriesVisibleState = remember(infos.isEmpty()) { mutableStateOf(infos.isEmpty()) }
    // Holds an application or null, starting at null, and is remembered without a key, so it
    // outlives changes to the list.
    val confirmDeleteState = remember { mutableStateOf<LeftoverIDEDirectoryInfo.Companion.Application?>(null) }
    val confirmDeleteAllState = remember { mutableStateOf(false) }
    View(
        visible = infos.isNotEmpty(),
        footer = { Button(text = i18n.tr("Delete All"), onClick = { confirmDeleteAllState.value = true }) },
    ) {
        LeftoverIDEDirectoriesContent(
            i18n, noDirectoriesVisibleState, confirmDeleteState, confirmDeleteAllState, grouped.keys.toList(), grouped, combined,
            statisticsManager, diskUsageManager, osIntegrationManager, infos, rememberCoroutineScope(),
        )
    }
}

/** Shown when there is no leftover directory. */
@Composable
internal fun NoDirectoriesMessage() {
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        SecondaryText(LocalI18n.current.tr("No leftover directories"))
    }
}

/** The path of one leftover directory; a click opens it in the file manager. */
@Composable
internal fun TooltipContent(
    info: LeftoverIDEDirectoryInfo,
    statisticsManager: StatisticsManager,
    scope: CoroutineScope,
    osIntegrationManager: OSIntegrationManager,
) {
    LinkButton(info.directory.absolutePath, {
        statisticsManager.event(Counters.UI.LeftoverIDEDirectories, EventAction.Open + EventGenerator.Mouse)
        // The open runs in the given scope, so the click handler returns at once. The statistics
        // event is recorded before the open starts.
        scope.launch { openConfigDir(osIntegrationManager, info.directory.absolutePath) }
    })
}
