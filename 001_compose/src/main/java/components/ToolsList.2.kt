package components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventType
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.demo.LocalToolFreshnessManager
import components.layout.ScrollableColumn
import compose.components.ToolUninstallInfo
import compose.components.UninstallToolDialog
import compose.components.decorations.rememberResettableState
import compose.navigation.dragDown
import compose.navigation.dragUp
import jewel.unit
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.DisposableShortcutSubscription

// needs to be called from a Composable context
@Composable
fun ToolsList(
    model: ModelJson,

    filter: String = "",

    scrollState: ScrollState = rememberScrollState(),

    // invoked right before a tool is opened
    onToolLaunching: () -> Unit = {},

    // handed to openTool as its completion callback
    onToolLaunched: () -> Unit = {},
) {
    val applicationManager = LocalApplicationManager.current
    val storageManager = LocalStorageManager.current
    val statisticsManager = LocalStatisticsManager.current
    val toolFreshnessManager = LocalToolFreshnessManager.current
    val density = LocalDensity.current.density
    val i18n = LocalI18n.current

    var size by remember { mutableStateOf(IntSize.Zero) }

    var selectedIndex by remember {
        mutableStateOf(-1)
    }

    var selectedKey: ApplicationIdAndChannel? by remember {
        mutableStateOf(
            null
        )
    }

    val selectionMutex = remember { Mutex() }
    val scope = rememberCoroutineScope()

    val listIsFiltered = filter.isNotEmpty()

    val installedTools = model.local.filter { it.matches(filter) }.map { entry ->
        val applicationIdAndChannel = ApplicationIdAndChannel(
            entry.feedItem.applicationType,
            entry.channelId
        )

        key(applicationIdAndChannel) {
            var openingState by rememberResettableState(false, 3000L)

            ToolItem(
                applicationIdAndChannel,
                {
                    openingState = true
                    onToolLaunching()
                    openTool(
                        applicationManager,
                        statisticsManager,
                        entry,
                        EventGenerator.Keyboard,
                        EventType.Installed
                    ) { onToolLaunched() }
                },
                @Composable { selected: Boolean, onUninstall: (ToolUninstallInfo) -> Unit ->
                    InstalledTool(
                        entry,
                        !listIsFiltered,
                        selected,
                        model.remote.any { i -> i.feedItem.applicationType == entry.feedItem.applicationType },
                        openingState,
                        // ReSharper entries cannot be opened directly
                        if (entry.settingsModel.resharper != null) null else {
                            {
                                openingState = true
                                onToolLaunching()
                                openTool(
                                    applicationManager,
                                    statisticsManager,
                                    entry,
                                    EventGenerator.Keyboard,
                                    EventType.Installed
                                ) { onToolLaunched() }
                            }
                        },
                        onUninstall
                    )
                    entry.openItems.filter { !it.isPrivate }.forEach { item ->
                        ChildTool(item) {
                            onToolLaunching()
                            openTool(
                                applicationManager,
                                statisticsManager,
                                entry,
                                EventGenerator.Keyboard,
                                EventType.Installed,
                                item
                            ) { onToolLaunched() }
                        }
                    }
                },
            )
        }
    }

    val manuallyInstalledTools = model.manual
        .filter { tool -> tool.matches(filter) }
    val automaticallyInstalledTools =
        model.auto.filter { tool -> tool.matches(filter) }
    val onlineTools =
        model.online.filter { tool -> tool.matches(filter) }

    val localTypes = model.local.map { it.feedItem.applicationType }.toSet()
    val onlineTypes = model.online.map { it.feedItem.applicationType }.toSet()

    val readyToInstallTools = model.remote.filter {
        it.feedItem.applicationType !in localTypes && it.feedItem.applicationType !in onlineTypes
    }

    val availableTools = readyToInstallTools.filter { it.matches(filter) }

    val anyUnseenFreshTools = readyToInstallTools.any {
        it.installedBuilds.isEmpty() && toolFreshnessManager.isFresh(it.feedItem) &&
                toolFreshnessManager.getFreshnessPeriodFor(it.feedItem)?.freshness == Freshness.Unseen
    }

    val storage by storageManager.storage.collectAsState()

    // reset whenever the filter or the group size changes
    var enforcedManualToolsVisibility by remember(filter, manuallyInstalledTools.size) {
        mutableStateOf<Boolean?>(if (filter.isEmpty()) null else manuallyInstalledTools.isNotEmpty())
    }

    var enforcedAutoToolsVisibility by remember(filter, automaticallyInstalledTools.size) {
        mutableStateOf<Boolean?>(if (filter.isEmpty()) null else automaticallyInstalledTools.isNotEmpty())
    }

    var enforcedOnlineToolsVisibility by remember(filter, onlineTools.size) {
        mutableStateOf<Boolean?>(if (filter.isEmpty()) null else onlineTools.isNotEmpty())
    }

    var enforcedAvailableToolsVisibility by remember(filter, availableTools.size) {
        mutableStateOf<Boolean?>(if (filter.isEmpty()) null else availableTools.isNotEmpty())
    }

    val noInstalled = installedTools.isEmpty()
    val noManuallyInstalled = manuallyInstalledTools.isEmpty()
    val noAutoInstalled = automaticallyInstalledTools.isEmpty()
    val noOnlineInstalled = onlineTools.isEmpty()
    val noAvailableInstalled = availableTools.isEmpty()


    if (
        noInstalled &&
        noManuallyInstalled &&
        noAutoInstalled &&
        noOnlineInstalled &&
        noAvailableInstalled
    ) {
        NoToolsMessage()
        return
    }

    // re-resolves the selected index when the installed list changes
    LaunchedEffect(installedTools.size) {
        selectionMutex.withLock {
            selectedIndex = installedTools.indexOfFirst { it.key == selectedKey }
            if (selectedIndex == -1) {
                selectedKey = null
            }
        }
    }

    val pageSize = 9

    DisposableShortcutSubscription(installedTools) {
        addShortcut(dragDown) {
            if (listIsFiltered) return@addShortcut
            scope.launch {
                selectionMutex.withLock {
                    val index = selectedIndex
                    if (index < 0 || index >= installedTools.lastIndex) return@withLock
                    selectedIndex = index + 1
                    selectedKey = installedTools[index + 1].key
                }
            }
        }
        addShortcut(dragUp) {
            if (listIsFiltered) return@addShortcut
            scope.launch {
                selectionMutex.withLock {
                    val index = selectedIndex
                    if (index <= 0 || index > installedTools.lastIndex) return@withLock
                    selectedIndex = index - 1
                    selectedKey = installedTools[index - 1].key
                }
            }
        }
        addShortcut(Key.Home) {
            scope.launch {
                selectionMutex.withLock {
                    if (installedTools.isEmpty()) return@withLock
                    selectedIndex = 0
                    selectedKey = installedTools[0].key
                }
            }
        }
        addShortcut(Key.MoveEnd) {
            scope.launch {
                selectionMutex.withLock {
                    if (installedTools.isEmpty()) return@withLock
                    selectedIndex = installedTools.lastIndex
                    selectedKey = installedTools.last().key
                }
            }
        }
        addShortcut(Key.PageUp) {
            scope.launch {
                selectionMutex.withLock {
                    if (installedTools.isEmpty()) return@withLock
                    val target = (selectedIndex - pageSize).coerceAtLeast(0)
                    selectedIndex = target
                    selectedKey = installedTools[target].key
                }
            }
        }
        addShortcut(Key.PageDown) {
            scope.launch {
                selectionMutex.withLock {
                    if (installedTools.isEmpty()) return@withLock
                    val target = (selectedIndex + pageSize).coerceAtMost(installedTools.lastIndex)
                    selectedIndex = target
                    selectedKey = installedTools[target].key
                }
            }
        }
        addShortcut(Key.DirectionDown) {
            scope.launch {
                selectionMutex.withLock {
                    if (installedTools.isEmpty()) return@withLock
                    val target = (selectedIndex + 1).coerceAtMost(installedTools.lastIndex)
                    selectedIndex = target
                    selectedKey = installedTools[target].key
                }
            }
        }
        addShortcut(Key.DirectionUp) {
            scope.launch {
                selectionMutex.withLock {
                    if (installedTools.isEmpty()) return@withLock
                    val target = (selectedIndex - 1).coerceAtLeast(0)
                    selectedIndex = target
                    selectedKey = installedTools[target].key
                }
            }
        }
        addShortcut(Key.Enter) {
            scope.launch {
                selectionMutex.withLock {
                    installedTools.getOrNull(selectedIndex)
                }?.onClick?.invoke()
            }
        }
    }

    // tool whose uninstall dialog is shown
    var uninstallingToolState by remember { mutableStateOf<ToolUninstallInfo?>(null) }

    UninstallToolDialog(
        uninstallingToolState,
        { uninstallingToolState = null },
        { uninstallingToolState = null }
    )

    ScrollableColumn(
        modifier = Modifier.fillMaxSize()
            .onGloballyPositioned {
                size = it.size.div(density.toInt())
            },
        scrollState = scrollState,
    ) {
        CompositionLocalProvider(
            LocalViewportSize provides size,
            LocalViewportScrollState provides scrollState
        ) {
            installedTools.forEachIndexed { index, tool ->
                tool.content(index == selectedIndex) { uninstallingToolState = it }
            }

            ToolsGroupSpacer()
        }
    }
}

@Composable
private fun ToolsGroupSpacer() {
    Spacer(Modifier.height(4.5.unit))
}
