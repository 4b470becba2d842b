/*
 * Builds the tools screen from a ModelJson: installed tools from model.local come first as
 * selectable items that can be moved through and reordered from the keyboard, followed by
 * collapsible groups for manually installed, automatically installed, online and available tools,
 * with every group narrowed by the filter text. The selection is held twice, as selectedIndex and
 * as selectedKey, and every shortcut handler locks selectionMutex before it reads or writes either
 * one. All launches pass through openTool, which records a statistics event, activates the tool
 * inside applicationManager.launch and calls its completion callback after openingStateDuration.
 * The helpers at the end match filter text, format release dates and versions, and translate
 * vendor names.
 */
package components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventType
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.Vendor
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.demo.LocalToolFreshnessManager
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.manager.StatisticsManager
import components.layout.ScrollableColumn
import compose.components.DEFAULT_TAB_HEIGHT
import compose.components.ToolUninstallInfo
import compose.components.UninstallToolDialog
import compose.components.decorations.SecondaryText
import compose.components.decorations.rememberResettableState
import compose.components.layout.CollapsibleColumnScope
import compose.navigation.dragDown
import compose.navigation.dragUp
import jewel.unit
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.DisposableShortcutSubscription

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
    // Entries that are not installed are ignored completely: no event is recorded and onLaunch is
    // never called.
    if (tool.isInstalled) {
        // The event and the activation run inside applicationManager.launch, while the timer below
        // starts at once on its own coroutine, so onLaunch does not wait for activation to finish
        // or succeed.
        applicationManager.launch {
            statisticsManager.event(
                Counters.UI.Tools,
                EventAction.Launch + eventGenerator + eventType
            )
            // Without an activator, the tool is activated by its application type and channel, and
            // openItem's feed item is passed along when the call comes from a child entry.
            if (toolActivator == null) {
                applicationManager.activateApplication(tool.feedItem.applicationType, tool.channelId, openItem?.feedItem)
            } else {
                // A supplied activator replaces activateApplication completely; the manager's own
                // activation is not called in that case.
                toolActivator()
                return@launch
            }

            return@launch
        }
        // GlobalScope ties this callback to no composition, so it still fires after the list has
        // left the screen.
        GlobalScope.launch {
            delay(openingStateDuration)
            onLaunch()
        }
    }
}
// Moves the installed tool at [from] to [to] through reorderTools; the selection keeps its key, so it follows the tool
private suspend fun reorderInstalledTool(applicationManager: ApplicationManager, tools: List<ToolItem>, from: Int, to: Int) {
    // Example: keys [A, B, C] with from 0 and to 1 becomes [B, C] after removeAt(0), then [B, A,
    // C] after add(1, A); reorderTools always receives the whole new order, not a single move.
    val keys = tools.map { it.key }.toMutableList()
    keys.add(to, keys.removeAt(from))
    // the key names the model's list being reordered: the installed tools are ModelJson.local
    applicationManager.reorderTools(keys, ModelJson::local.name)
}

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
    // All of these come from composition locals, so a caller must provide them above ToolsList.
    val applicationManager = LocalApplicationManager.current
    val storageManager = LocalStorageManager.current
    val statisticsManager = LocalStatisticsManager.current
    val toolFreshnessManager = LocalToolFreshnessManager.current
    // The raw density factor, used below to turn measured pixels into viewport units.
    val density = LocalDensity.current.density
    val i18n = LocalI18n.current

    // Viewport size in density-independent units, published to the tool rows through
    // LocalViewportSize.
    var size by remember { mutableStateOf(IntSize.Zero) }

    // -1 means nothing is selected; the index says which row is drawn as selected, while
    // selectedKey lets the selection be found again after the list changes.
    var selectedIndex by remember {
        mutableStateOf(-1)
    }

    var selectedKey: ApplicationIdAndChannel? by remember {
        mutableStateOf(
            null
        )
    }

    // A single Mutex orders the shortcut coroutines, so two quick key presses never both read the
    // same old index.
    val selectionMutex = remember { Mutex() }
    val scope = rememberCoroutineScope()

    val listIsFiltered = filter.isNotEmpty()

    // Each matching local entry becomes a ToolItem, built inside key(...) so its remembered state,
    // such as openingState, stays with its own tool when the order or the filter changes.
    val installedTools = model.local.filter { it.matches(filter) }.map { entry ->
        val applicationIdAndChannel = ApplicationIdAndChannel(
            entry.feedItem.applicationType,
            entry.channelId
        )

        key(applicationIdAndChannel) {
            // Created with openingStateDuration and set to true at launch; InstalledTool receives
            // it to show that the tool is opening.
            var openingState by rememberResettableState(false, openingStateDuration)
            // This lambda always records EventGenerator.Keyboard, both when the ToolItem uses it
            // and when it is passed to InstalledTool.
            val openInstalledTool = {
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

            // A ToolItem carries the key used for selection, the launch lambda and the row
            // content; the content is drawn later, at the point where the selected flag is known.
            ToolItem(
                applicationIdAndChannel,
                openInstalledTool,
                @Composable { selected: Boolean, onUninstall: (ToolUninstallInfo) -> Unit ->
                    InstalledTool(
                        entry,
                        !listIsFiltered,
                        selected,
                        model.remote.any { remoteEntry -> remoteEntry.feedItem.applicationType == entry.feedItem.applicationType },
                        openingState,
                        // ReSharper entries cannot be opened directly
                        if (entry.settingsModel.resharper != null) null else openInstalledTool,
                        onUninstall
                    )
                    // Private open items are skipped; each remaining item opens the same entry,
                    // and passing item makes openTool hand item.feedItem to the activation.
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

    // The other groups are filtered the same way, and their match counts are among the keys of the
    // remembered visibility overrides below.
    val manuallyInstalledTools = model.manual
        .filter { tool -> tool.matches(filter) }
    val automaticallyInstalledTools =
        model.auto.filter { tool -> tool.matches(filter) }
    val onlineTools =
        model.online.filter { tool -> tool.matches(filter) }

    // Types are collected from the unfiltered model, so a tool is treated as installed whether or
    // not it matches the filter.
    val localTypes = model.local.map { it.feedItem.applicationType }.toSet()
    val onlineTypes = model.online.map { it.feedItem.applicationType }.toSet()

    // Available means a remote entry whose type is neither installed locally nor online; for
    // example, a remote type already in model.online does not appear here.
    val readyToInstallTools = model.remote.filter {
        it.feedItem.applicationType !in localTypes && it.feedItem.applicationType !in onlineTypes
    }

    // The filter is applied only now, so the freshness badge below considers every available tool,
    // including those hidden by the filter.
    val availableTools = readyToInstallTools.filter { it.matches(filter) }

    // The badge needs at least one entry with no installed builds that is fresh and whose
    // freshness period is Unseen; a null period counts as not unseen.
    val anyUnseenFreshTools = readyToInstallTools.any {
        it.installedBuilds.isEmpty() && toolFreshnessManager.isFresh(it.feedItem) &&
                toolFreshnessManager.getFreshnessPeriodFor(it.feedItem)?.freshness == Freshness.Unseen
    }

    // Collected as State so that the automatic group's default visibility follows the stored
    // preference when it changes.
    val storage = storageManager.storage.collectAsState()

    // reset whenever the filter or the group size changes
    var enforcedManualToolsVisibility by remember(filter, manuallyInstalledTools.size) {
        // null means no override, and the header then treats the group as expanded; with a filter
        // the value is true whenever any tool matches, so a group the user collapsed opens again
        // while matches are shown.
        mutableStateOf<Boolean?>(if (filter.isEmpty()) null else manuallyInstalledTools.isNotEmpty())
    }

    // Kept as a State object rather than a delegate because ToggleAutoToolsVisibility and
    // AutoToolsHeader both receive it; null falls back to the stored
    // displayAutomaticallyInstalledTools.
    val enforcedAutoToolsVisibility = remember(filter, automaticallyInstalledTools.size) {
        mutableStateOf<Boolean?>(if (filter.isEmpty()) null else automaticallyInstalledTools.isNotEmpty())
    }

    var enforcedOnlineToolsVisibility by remember(filter, onlineTools.size) {
        mutableStateOf<Boolean?>(if (filter.isEmpty()) null else onlineTools.isNotEmpty())
    }

    var enforcedAvailableToolsVisibility by remember(filter, availableTools.size) {
        mutableStateOf<Boolean?>(if (filter.isEmpty()) null else availableTools.isNotEmpty())
    }

    // These flags decide both the empty message and which groups are drawn, and the manually
    // installed content also receives them.
    val noInstalled = installedTools.isEmpty()
    val noManuallyInstalled = manuallyInstalledTools.isEmpty()
    val noAutoInstalled = automaticallyInstalledTools.isEmpty()
    val noOnlineInstalled = onlineTools.isEmpty()
    val noAvailableInstalled = availableTools.isEmpty()


    // When all five lists are empty the message is shown and the function returns before the
    // effect, the shortcuts and the dialog are composed, so no shortcuts are registered in that
    // case.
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
        // The effect is keyed on the count only, so it runs on first composition and whenever
        // tools are added or removed; when the kept key is no longer present, the selection falls
        // back to -1 and null.
        selectionMutex.withLock {
            selectedIndex = installedTools.indexOfFirst { it.key == selectedKey }
            if (selectedIndex == -1) {
                selectedKey = null
            }
        }
    }

    // Step for PageUp and PageDown: from index 3, PageUp gives max(3 - 9, 0) = 0; with 8 tools,
    // PageDown from index 5 gives min(14, 7) = 7.
    val pageSize = 9

    // The subscription is keyed on installedTools, so its handlers capture the current list; each
    // handler does its work in a coroutine on scope.
    DisposableShortcutSubscription(installedTools) {
        addShortcut(dragDown) {
            // Under a filter installedTools is only the matching subset, so reorderInstalledTool
            // would send a key list missing the hidden tools; reordering is therefore skipped.
            if (listIsFiltered) return@addShortcut
            scope.launch {
                selectionMutex.withLock {
                    val index = selectedIndex
                    // A next row must exist: with 4 tools lastIndex is 3, so index 3 or index -1
                    // does nothing; the key is not changed because the same tool stays selected.
                    if (index < 0 || index >= installedTools.lastIndex) return@withLock
                    reorderInstalledTool(applicationManager, installedTools, index, index + 1)
                    selectedIndex = index + 1
                }
            }
        }
        addShortcut(dragUp) {
            if (listIsFiltered) return@addShortcut
            scope.launch {
                selectionMutex.withLock {
                    val index = selectedIndex
                    // Index 0 has nothing above it and -1 means no selection, so both return
                    // without reordering.
                    if (index <= 0 || index > installedTools.lastIndex) return@withLock
                    reorderInstalledTool(applicationManager, installedTools, index, index - 1)
                    selectedIndex = index - 1
                }
            }
        }
        // Home and MoveEnd set the index and the key together, so the effect above can find the
        // tool again later.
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
        // Starting with no selection (-1), Down goes to 0; the clamp keeps the last row selected
        // when Down is pressed on it.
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
                    // With no selection, (-1 - 1) is clamped to 0, so Up also selects the first
                    // row.
                    val target = (selectedIndex - 1).coerceAtLeast(0)
                    selectedIndex = target
                    selectedKey = installedTools[target].key
                }
            }
        }
        // Only the lookup is done under the lock; onEnter runs after the lock is released, and
        // getOrNull yields null for -1, so Enter with no selection does nothing.
        addShortcut(Key.Enter) {
            scope.launch {
                selectionMutex.withLock {
                    installedTools.getOrNull(selectedIndex)
                }?.onEnter?.invoke()
            }
        }
    }

    // tool whose uninstall dialog is shown
    val uninstallingToolStateHolder = remember { mutableStateOf<ToolUninstallInfo?>(null) }
    // The holder itself goes to helpers such as SetUninstallingToolInfo so that they can open the
    // dialog, while this delegate is used locally.
    var uninstallingToolState by uninstallingToolStateHolder

    // Both callbacks clear the state, which closes the dialog; a non-null value is the tool being
    // shown in it.
    UninstallToolDialog(
        uninstallingToolState,
        { uninstallingToolState = null },
        { uninstallingToolState = null }
    )


    ScrollableColumn(
        modifier = Modifier.fillMaxSize()
            .onGloballyPositioned {
                // onGloballyPositioned reports pixels; dividing by density gives, for example, 600
                // wide for 1200 px at density 2.0.
                size = IntSize((it.size.width / density).toInt(), (it.size.height / density).toInt())
            },
        scrollState = scrollState,
    ) {
        // Every row below can read the viewport size and the shared scroll state from these
        // locals.
        CompositionLocalProvider(
            LocalViewportSize provides size,
            LocalViewportScrollState provides scrollState
        ) {
            // Each row is told whether it is the selected index and gets a callback that opens the
            // uninstall dialog for the chosen tool.
            installedTools.forEachIndexed { index, tool ->
                tool.content(index == selectedIndex) { uninstallingToolState = it }
            }

            ToolsGroupSpacer()

            // the other groups, each collapsible through its header
            if (!noManuallyInstalled) {
                // A null override is read as expanded, and the first toggle stores an explicit
                // value: null becomes false, which collapses the group.
                ToolsGroup(enforcedManualToolsVisibility ?: true, { enforcedManualToolsVisibility = !(enforcedManualToolsVisibility ?: true) }, {
                    ColumnHeader(manuallyInstalledTools.size, !(enforcedManualToolsVisibility ?: true)) { Text(i18n.tr("Manually installed")) }
                }) {
                    // The content receives whether each later group has any tools, along with the
                    // shared dialog holder and the launch callbacks.
                    ManuallyInstalledToolsContent(manuallyInstalledTools, uninstallingToolStateHolder, !noAutoInstalled, !noOnlineInstalled,
                        !noAvailableInstalled, onToolLaunching, applicationManager, statisticsManager, onToolLaunched)
                }
            }
            if (!noAutoInstalled) {
                // An explicit override wins; otherwise the stored preference decides, and toggling
                // goes through ToggleAutoToolsVisibility with scope and storageManager.
                val autoVisible = enforcedAutoToolsVisibility.value ?: storage.value.displayAutomaticallyInstalledTools
                ToolsGroup(autoVisible, ToggleAutoToolsVisibility(scope, enforcedAutoToolsVisibility, storageManager), {
                    AutoToolsHeader(model, enforcedAutoToolsVisibility, storage, i18n)
                }) {
                    automaticallyInstalledTools.forEach { entry ->
                        key(ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId)) {
                            // Automatic entries are drawn unselected, and their launch handler
                            // records EventGenerator.Mouse, unlike the keyboard lambda used for
                            // installed tools.
                            InstalledTool(entry, false, false, model.remote.any { it.feedItem.applicationType == entry.feedItem.applicationType }, false,
                                ManuallyInstalledToolLaunchHandler(onToolLaunching, applicationManager, statisticsManager, entry, onToolLaunched),
                                SetUninstallingToolInfo(uninstallingToolStateHolder))
                        }
                    }
                    ToolsGroupSpacer()
                }
            }
            if (!noOnlineInstalled) {
                ToolsGroup(enforcedOnlineToolsVisibility ?: true, { enforcedOnlineToolsVisibility = !(enforcedOnlineToolsVisibility ?: true) }, {
                    ColumnHeader(onlineTools.size, !(enforcedOnlineToolsVisibility ?: true)) { Text(i18n.tr("Online")) }
                }) {
                    onlineTools.forEach { entry ->
                        key(ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId)) {
                            OnlineTool(entry, SetUninstallingToolInfo(uninstallingToolStateHolder),
                                ManuallyInstalledToolLaunchHandler(onToolLaunching, applicationManager, statisticsManager, entry, onToolLaunched))
                        }
                    }
                    ToolsGroupSpacer()
                }
            }
            if (!noAvailableInstalled) {
                ToolsGroup(enforcedAvailableToolsVisibility ?: true, { enforcedAvailableToolsVisibility = !(enforcedAvailableToolsVisibility ?: true) }, {
                    ColumnHeader(availableTools.size, !(enforcedAvailableToolsVisibility ?: true), new = anyUnseenFreshTools) { Text(i18n.tr("Available")) }
                }) {
                    // Available tools are keyed by application type alone, while the other groups
                    // key on type and channel together.
                    availableTools.forEach { entry -> key(entry.feedItem.applicationType) { AvailableTool(entry) } }
                    ToolsGroupSpacer()
                }
            }
        }
    }
}

@Composable
internal fun ToolsGroupSpacer() {
    Spacer(Modifier.height(4.5.unit))
}

// A group of the tools list: its header toggles whether the tools below it are shown
@Composable
private fun ToolsGroup(
    visible: Boolean,
    onToggle: () -> Unit,
    header: @Composable () -> Unit,
    content: @Composable CollapsibleColumnScope.() -> Unit,
) {
    // The whole header row is clickable and runs onToggle, which flips the group's visibility.
    Box(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit)) {
        header()
    }
    // When the group is collapsed its content is left out of composition entirely, so any state
    // remembered inside it is dropped.
    if (visible) {
        // The content runs in an anonymous CollapsibleColumnScope whose ColumnScope members are
        // delegated to this Column's scope.
        Column(Modifier.fillMaxWidth()) {
            (object : CollapsibleColumnScope, ColumnScope by this {}).content()
        }
    }
}

// Launches a manually installed, automatically installed or online tool
internal fun ManuallyInstalledToolLaunchHandler(
    onLaunching: () -> Unit,
    applicationManager: ApplicationManager,
    statisticsManager: StatisticsManager,
    entry: ApplicationManagerModelLocalEntryModel,
    onLaunched: () -> Unit,
): () -> Unit = {
    onLaunching()
    openTool(applicationManager, statisticsManager, entry, EventGenerator.Mouse, EventType.Installed) { onLaunched() }
}

@Composable
fun ChildTool(
    openItem: ToolOpenItem,
    onLaunch: () -> Unit,
) {
    // openingState stays true for openingStateDuration after a click and drives the status text
    // below.
    var openingState by rememberResettableState(false, openingStateDuration)
    // A description is shown only while the child is opening; otherwise none is passed to Tool.
    val toolState = if (openingState) i18n.tr(strings[41]) else null
    Tool(
        openItem.feedItem.name,
        openItem.feedItem.iconUrl,
        iconSize = 3.unit,
        onClick = {
            openingState = true
            onLaunch()
        },
        description = if (toolState == null) null else { { SecondaryText(toolState) } },
    )
}

@Composable
private fun NoToolsMessage() {
    val i18n = LocalI18n.current
    // The message is centered in the space left after a bottom padding of DEFAULT_TAB_HEIGHT.
    Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .padding(
                bottom = DEFAULT_TAB_HEIGHT,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = i18n.tr(strings[47]),
            style = androidx.compose.material.MaterialTheme.typography.subtitle1,
        )
    }
}

fun String?.ifNullOrEmpty(fallback: String): String {
    // Example: null and "" both return fallback, while " " is returned unchanged because it is not
    // empty.
    return if(this == null || this.isEmpty()) fallback else this
}

/**
 * A local entry matches when the filter is found in its display name (the custom name unless null
 * or empty, otherwise the feed name), its version or its build.
 */
private fun ApplicationManagerModelLocalEntryModel.matches(text: String): Boolean = valueMatches(settings?.customName.ifNullOrEmpty(feedItem.name) , text) || valueMatches(feedItem.version, text) || valueMatches(feedItem.build, text)

/**
 * Remote entries match on the feed name only.
 */
private fun ApplicationManagerModelRemoteEntryModel.matches(text: String): Boolean = valueMatches(feedItem.name, text)

/**
 * An empty sample matches everything, and the search ignores case, so "ID" matches "idea".
 */
private fun valueMatches(value: String, sample: String): Boolean = sample.isEmpty() || value.contains(sample, true)

internal fun formatReleasedDate(date: String, locale: Locale): String {
    return kotlin.runCatching {
        // The instant is shifted by the offset in force now, not the one in force on that date;
        // when the result is exactly 00:00, the pattern from strings[18] is used, otherwise the
        // one from strings[48].
        val temporal = LocalDateTime.ofInstant(Instant.parse(date), OffsetDateTime.now().offset)
        val formatterPattern =
            if(
                temporal.get(ChronoField.HOUR_OF_DAY) == 0 &&
                temporal.get(ChronoField.MINUTE_OF_HOUR) == 0
            ) DateTimeFormatter.ofPattern(strings[18]) else DateTimeFormatter.ofPattern(strings[48])
        // withLocale sets the language used for text such as month names, and localizedBy also
        // applies the locale's own numbering and calendar settings where it defines them.
        formatterPattern
            .withLocale(locale)
            .localizedBy(locale)
            .format(temporal)
    }.onFailure {
        // Any parse or format failure is logged and an empty string is returned, so callers never
        // receive an exception.
        Logger.error(it)
    }.getOrDefault("")
}

/**
 * With withBuild false the build is dropped and only the version is returned.
 */
internal fun getToolVersion(feedItem: RemoteFeedItem, withBuild: Boolean): String = getToolVersion(feedItem.version, build = if (withBuild) feedItem.build else null)

internal fun getToolVersion(feedItem: ApplicationManagerModelRemoteFeedItem, withBuild: Boolean): String = getToolVersion(feedItem.version, build = if (withBuild) feedItem.build else null)

/**
 * A null build returns the version alone; otherwise the result is the version, then strings[15],
 * then the build.
 */
internal fun getToolVersion(version: String, build: String? = null): String = build?.let { version.plus(strings[15]).plus(it).plus("") } ?: run { version }

/**
 * A null vendor gives null; otherwise the vendor name is passed as a named argument into the
 * translated text.
 */
internal fun translateVendor(vendor: Vendor?) : String? =
    if (vendor == null) null
    else
        i18n.tra(strings[58], strings[4] to vendor.name)

// Shifts the selected index by delta (clamped to -1..last) under the mutex and updates the selected key to match
private fun moveSelectionTo(
    scope: CoroutineScope,
    selectionMutex: Mutex,
    selectedIndex: MutableState<Int>,
    selectedKey: MutableState<ApplicationIdAndChannel?>,
    items: List<ToolItem>,
    delta: Int
) {
    scope.launch {
        selectionMutex.withLock {
            selectedIndex.value = (selectedIndex.value + delta).coerceIn(-1, items.size - 1)
            selectedKey.value = if (selectedIndex.value > -1) items[selectedIndex.value].key else null
        }
    }
}
