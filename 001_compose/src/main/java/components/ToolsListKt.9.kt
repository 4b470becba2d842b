package components

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.LicenseState
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localSettingsManager
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.i18n.tra
import compose.components.MoreIcon
import compose.components.MoreIconHoverIndication
import compose.components.ToolUninstallInfo
import jewel.Dropdown
import jewel.DropdownItem
import navigation.Screen
import navigation.localNavigator

private var screens: Array<Screen>? = null
private lateinit var strings: Array<String>

@Composable
private fun InstalledToolMenu(
    entry: ApplicationManagerModelLocalEntryModel,
    available: Boolean,
    onUninstalling: (ToolUninstallInfo) -> Unit
) {
    val applicationManager = localApplicationManager.current
    val navigator = localNavigator.current
    val settingsManager = localSettingsManager.current
    val settings by settingsManager.settings.collectAsState()
    val statisticsManager = localStatisticsManager.current
    val i18n = localI18n.current
    val showBuildVersion = settings.internal.enabled && settings.internal.showInstalledBuild
    val hasProtect = entry.progress == null
    val menuItems = mutableListOf<DropdownItem>()
    if (entry.settingsModel.resharper != null) {
        menuItems.add(DropdownItem(i18n.tr(strings[14]), strings[63]))
    }
    menuItems.add(DropdownItem(i18n.tr(strings[70]), strings[8], entry.isInstalled))
    if (entry.feedItem.whatsNew != null) {
        menuItems.add(DropdownItem(i18n.tr(strings[13]), strings[30]))
    }
    if (available) {
        menuItems.add(DropdownItem(i18n.tr(strings[34]), strings[20]))
    }
    menuItems.add(DropdownItem.delimiter)
    val defaultUpdate = entry.defaultUpdate
    if (defaultUpdate != null) {
        if (entry.license.status == LicenseState.EXPIRED || entry.license.status == LicenseState.NO_LICENSE) {
            menuItems.add(DropdownItem(
                i18n.tra(strings[6], strings[67] to getToolVersion(defaultUpdate.feedItem, showBuildVersion)),
                strings[43], hasProtect))
        }
        menuItems.add(DropdownItem(
            i18n.tra(strings[12], strings[67] to getToolVersion(defaultUpdate.feedItem, showBuildVersion)),
            strings[72], hasProtect))
    }
    val installRollback = entry.installRollback
    if (installRollback != null) {
        menuItems.add(DropdownItem(
            i18n.tra(strings[45], strings[67] to getToolVersion(installRollback.feedItem, showBuildVersion)),
            strings[42], hasProtect))
    }
    val downgrade = entry.downgrade
    if (downgrade != null) {
        menuItems.add(DropdownItem(
            i18n.tra(strings[53], strings[67] to getToolVersion(downgrade, showBuildVersion)),
            strings[65], hasProtect))
    }
    val skippedUpdate = entry.skippedUpdate
    if (skippedUpdate != null) {
        menuItems.add(DropdownItem(
            i18n.tra(strings[23], strings[67] to getToolVersion(skippedUpdate.feedItem, showBuildVersion)),
            strings[71], hasProtect))
    }
    menuItems.add(DropdownItem(strings[27], hasProtect) {
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.onError) {
            InstalledToolMenuContent(i18n)
        }
    })
    val event = Counters.UI.InstalledToolsPopup
    val eventData = EventGenerator.Mouse.plus(EventData.ManuallyInstalled(false))
    Dropdown(
        menuItems,
        installedToolMenuAction(applicationManager, statisticsManager, navigator, entry, onUninstalling, event, eventData),
        { statisticsManager.event(event, eventData.plus(EventAction.Close)) },
        { statisticsManager.event(event, eventData.plus(EventAction.Open)) },
        indication = MoreIconHoverIndication()
    ) {
        MoreIcon()
    }
}
