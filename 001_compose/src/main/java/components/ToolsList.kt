package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventType
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Records a launch event for an installed tool, then runs its activator or asks the application
// manager to activate it; onLaunch runs three seconds later.
private fun openTool(
    applicationManager: ApplicationManager,
    statisticsManager: StatisticsManager,
    tool: ApplicationManagerModelLocalEntryModel,
    eventGenerator: EventGenerator,
    eventType: EventType,
    openItem: ToolOpenItem? = null,
    toolActivator: (() -> Unit)? = null,
    onLaunch: () -> Unit
) {
    if (tool.isInstalled) {
        applicationManager.launch {
            statisticsManager.event(
                Counters.UI.Tools,
                EventAction.Launch + eventGenerator + eventType
            )
            if (toolActivator == null) {
                applicationManager.activateApplication(tool.feedItem.applicationType, tool.channelId, openItem?.feedItem)
            } else {
                toolActivator()
                return@launch
            }

            return@launch
        }
        GlobalScope.launch {
            delay(3_000)
            onLaunch()
        }
    }
}
