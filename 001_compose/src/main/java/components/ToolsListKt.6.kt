package components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.center
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.demo.localToolFreshnessManager
import com.jetbrains.toolbox.i18n.tra
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import navigation.Screen
import navigation.localNavigator
import unnamed.APP_HORIZONTAL_PADDING

val LocalViewportSize: ProvidableCompositionLocal<IntSize> = compositionLocalOf { IntSize.Zero }

private lateinit var availableToolStrings: Array<String>

@Composable
fun AvailableTool(model: ApplicationManagerModelRemoteEntryModel) {
    val navigator = localNavigator.current
    val statistics = localStatisticsManager.current
    val freshnessManager = localToolFreshnessManager.current
    val i18n = localI18n.current
    val viewportHeight = LocalViewportSize.current.height
    val density = LocalDensity.current.density.toInt()
    val feedItem = model.feedItem
    val isFresh = model.installedBuilds.isEmpty() && freshnessManager.isFresh(feedItem)
    val name = feedItem.name
    val vendor = translateVendor(feedItem.vendor)
    // A fresh tool becomes "revealed" once its center has been scrolled into the visible band
    val modifier = if (isFresh && freshnessManager.canUpgradeFreshness(feedItem, Freshness.Revealed)) {
        Modifier.onGloballyPositioned { coordinates ->
            val halfHeight = coordinates.size.center.y / density
            val lowerBound = 700 - viewportHeight - halfHeight
            val upperBound = 700 - halfHeight
            val y = coordinates.positionInWindow().y / density
            if (y > lowerBound && y < upperBound && isFresh) {
                freshnessManager.upgradeFreshness(feedItem, Freshness.Revealed)
            }
        }
    } else {
        Modifier
    }
    Tool(
        name,
        feedItem.iconUrl,
        modifier,
        vendor,
        isFresh,
        onClick = {
            val data = EventAction.Open + EventGenerator.Mouse + EventData.Tool(feedItem.applicationType)
            statistics.event(Counters.UI.AvailableTools, data)
            navigator.navigate(Screen.AvailableTool(feedItem.applicationType, feedItem.name))
        },
        description = {
            SecondaryText(model.feedItem.description)
        },
        actions = {
            Row(modifier = Modifier.padding(end = APP_HORIZONTAL_PADDING)) {
                val applicationManager = localApplicationManager.current
                TooltipArea(
                    i18n.tra(
                        availableToolStrings[1],
                        availableToolStrings[2] to model.feedItem.version,
                        availableToolStrings[6] to model.feedItem.build,
                    )
                ) {
                    AvailableToolButtons(model, i18n, statistics, applicationManager)
                }
            }
        },
    )
}
