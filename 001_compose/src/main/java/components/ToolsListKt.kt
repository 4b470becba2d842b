/*
 * Renders the rows of the tools list and the helpers they share. Tool lays out one row and, when
 * the row becomes selected, scrolls the state from LocalViewportScrollState towards it, using the
 * size from LocalViewportSize. InstalledTool, ManuallyInstalledTool, OnlineTool and AvailableTool
 * each map one entry model onto Tool. Each supplies a description composable and an action row,
 * and the three installed variants end that row in a Dropdown. ToolDescription and ProgressBar
 * fill the description of local entries and switch to a progress bar while an action runs. Several
 * objects and the top-level strings table build their texts once from length-prefixed chunks, and
 * toolScreens exposes a screen array that the strings initializer resets to null.
 */
package components

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BoxWithTooltip
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.LicenseState
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalToolFreshnessManager
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Link
import compose.components.LinkButton
import compose.components.MoreIconHoverIndication
import compose.components.NewLabel
import compose.components.ToolUninstallInfo
import compose.components.WhatsNewInToolLink
import compose.components.decorations.FadeInOut
import compose.components.decorations.SecondaryText
import compose.components.decorations.defaultTween
import compose.components.decorations.hoverable
import compose.components.decorations.mouseClickable
import compose.components.decorations.rememberResettableState
import compose.jewel.HotkeyEffect
import compose.jewel.TooltipArea
import compose.jewel.cursor
import compose.navigation.UpdateSelectedTool
import jewel.Button
import jewel.Dropdown
import jewel.DropdownItem
import jewel.ImageFromDataUrl
import jewel.icons.icon.drag
import jewel.unit
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen
import org.xnap.commons.i18n.I18n
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.HOVER_BACKGROUND
import unnamed.SECONDARY_TEXT_COLOR



/**
 * Viewport size read by Tool to find the vertical center it scrolls a selected row towards, and by
 * AvailableTool as the viewport height in its reveal check; the default comes from
 * LocalViewportSizeDefault.
 */
val LocalViewportSize: ProvidableCompositionLocal<IntSize> = compositionLocalOf(
    defaultFactory = LocalViewportSizeDefault,
)

/**
 * Scroll state that Tool animates when its row becomes selected; a provider above the rows must
 * supply the state of the container that scrolls them, or the animation moves nothing the rows
 * live in.
 */
val LocalViewportScrollState: ProvidableCompositionLocal<ScrollState> = compositionLocalOf(
    defaultFactory = LocalViewportScrollStateDefault,
)

/**
 * Reset duration handed to rememberResettableState by InstalledTool, ManuallyInstalledTool and
 * OnlineTool, whose opening flag is set on a launch click.
 */
val openingStateDuration: Long = 3000L

/**
 * Default icon size, and also the fixed width of the icon column in every Tool row whatever
 * iconSize is, so the names of all rows start at the same x.
 */
val DEFAULT_TOOL_ICON_SIZE: Dp = 6.unit

/**
 * Screen array shared through storeScreens and toolScreens; it starts null and the strings
 * initializer sets it to null again before decoding, so toolScreens returns null until some caller
 * stores a non-null array.
 */
private var cachedScreens: Array<Screen>? = null

internal fun storeScreens(screens: Array<Screen>?) {
    cachedScreens = screens
}

/**
 * ManuallyInstalledTool treats a null result as a condition that skips the promoted uninstall
 * button after an update tooltip, and the trailing menu items after the uninstall item.
 */
internal fun toolScreens(): Array<Screen>? = cachedScreens

// String table unpacked at load: two packed segments of length-prefixed chunks, each with its own key.
internal val strings: Array<String> = run {
    // Top-level properties of this file initialize together in declaration order, so this reset
    // runs once, when the file's properties are first used, after cachedScreens was already set to
    // null.
    storeScreens(null)
    // Holds 78 slots; index grows by one per chunk, so both segments together must yield at most
    // 78 chunks or the store overflows the array.
    val table = arrayOfNulls<String>(78)
    var index = 0
    var packed = ""
    var packedLength = ""
        .length
    var chunkLength = '+'.code
    // pos starts at -1 because each pass increments it first: for the first chunk that lands on 0,
    // and for later chunks it steps past the length character just read.
    var pos = -1
    var key = 59
    var secondSegment = false
    while (true) {
        pos++
        val chunk = packed.substring(pos, pos + chunkLength)
        // Each chunk is decoded with the key of its segment and stored in the next free slot.
        table[index++] = xorDecode(key, toXorChars(chunk))
        // Example: a chunk of length 5 starting at 0 leaves pos at 5, the character at 5 gives the
        // next length, and the next pass reads from 6.
        pos += chunkLength
        if (pos < packedLength) {
            chunkLength = packed[pos].code
            continue
        }
        // The end of the second segment finishes the table; the end of the first falls through to
        // load the second segment with its own first length and key.
        if (secondSegment) break
        packed = ""
        packedLength = ""
            .length
        chunkLength = ')'.code
        pos = -1
        key = 123
        secondSegment = true
    }
    // Unchecked cast of the nullable array: slots past the last decoded chunk stay null, so
    // callers must only index entries that a chunk filled.
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

// The string table's decoder: written to compile, it decodes nothing and returns the chunk as it stands.
private fun toXorChars(s: String): CharArray = s.toCharArray()

private fun xorDecode(key: Int, chars: CharArray): String = String(chars)




/**
 * One row of the tools list: drag handle, icon, name with optional descriptor, "new" label,
 * optional action and description. A selected row scrolls the viewport towards itself.
 */
@Composable
fun Tool(
    name: String,
    iconUrl: String,
    modifier: Modifier = Modifier,
    nameDescriptor: String? = null,
    isNew: Boolean = false,
    selected: Boolean = false,
    draggable: Boolean = false,
    iconSize: Dp = DEFAULT_TOOL_ICON_SIZE,
    onClick: (() -> Unit)? = null,
    description: (@Composable () -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
) {
    // Captured here for the scroll effect at the end of the function, which uses the values from
    // the composition that launched it.
    val viewportSize = LocalViewportSize.current
    val viewportScrollState = LocalViewportScrollState.current
    // Density converts layout pixels to dp, both for the offset below and for the measured row
    // height.
    val density = LocalDensity.current.density
    // Updated only by the hoverable modifier, which is attached only to unselected rows with a
    // click handler; it decides whether the drag handle shows.
    val isHovered = remember { mutableStateOf(false) }
    // Vertical offset in pixels, converted to dp by dividing by density when applied below.
    val yOffset by remember { mutableStateOf(0f) }
    // Row top inside its parent in pixels, and row height in dp, both refreshed on every layout
    // pass by onGloballyPositioned and read by the scroll effect.
    var positionInList by remember { mutableStateOf(0) }
    var height by remember { mutableStateOf(0) }

    val rowModifier = modifier
        .let {
            // Click handling and the hand cursor are added only when a handler is given.
            if (onClick == null) it else it.mouseClickable(onClick).cursor(PointerIcon.Hand)
        }
        .let {
            // The first matching case wins: a selected row always gets the hover background, and
            // only an unselected clickable row gets hover tracking.
            when {
                selected -> it.background(HOVER_BACKGROUND.current())
                onClick != null -> it.hoverable(isHovered)
                else -> it
            }
        }
        .fillMaxWidth()
        .padding(vertical = 1.unit)
        .animateContentSize(defaultTween())
        .offset(y = Dp(yOffset / density))
        .onGloballyPositioned { coordinates ->
            positionInList = coordinates.positionInParent().y.roundToInt()
            // Height is divided by density, so it is in dp while positionInList stays in pixels;
            // the scroll effect combines both.
            height = (coordinates.size.height / density).toInt()
        }
        .testTag(name)

    // Three columns from left to right: the drag-handle column of APP_HORIZONTAL_PADDING width,
    // the fixed-width icon column, and the text column that takes the rest and holds name, action
    // and description.
    Row(rowModifier, horizontalArrangement = Arrangement.Start) {
        Row(
            Modifier.width(APP_HORIZONTAL_PADDING).align(Alignment.CenterVertically),
            horizontalArrangement = Arrangement.Center,
        ) {
            // The drag handle is shown on the selected row while it is not hovered.
            if (draggable && selected && !isHovered.value) {
                Icon(
                    jewel.icons.Icon.drag,
                    strings[40],
                    Modifier.size(2.unit).pointerHoverIcon(PointerIcon.Hand),
                    MaterialTheme.colors.onSurface,
                )
            }
        }
        Row(Modifier.width(DEFAULT_TOOL_ICON_SIZE), horizontalArrangement = Arrangement.End) {
            // The icon's content description is the tool name followed by a fixed suffix from
            // strings.
            ImageFromDataUrl(iconUrl, name + strings[75], Modifier.size(iconSize))
        }
        Row(Modifier.padding(start = 1.unit)) {
            Column(Modifier.weight(1f)) {
                Row(Modifier.fillMaxWidth().heightIn(min = 3.unit)) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // Builds the name, and when nameDescriptor is set appends a space and the
                        // descriptor in the secondary color at normal weight; pop ends that style
                        // so only the descriptor uses it.
                        val text = with(AnnotatedString.Builder(name)) {
                            nameDescriptor?.let {
                                pushStyle(
                                    MaterialTheme.typography.body2.toSpanStyle().copy(
                                        color = SECONDARY_TEXT_COLOR.current(),
                                        fontWeight = FontWeight.Normal,
                                    ),
                                )
                                append(" $it")
                                pop()
                            }
                            toAnnotatedString()
                        }
                        Text(
                            text = text,
                            modifier = Modifier.padding(top = 3.5.dp, bottom = 3.5.dp),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.subtitle1,
                        )
                        // The new label sits inside the weighted row together with the name, while
                        // the action row stays outside it and keeps its own width.
                        if (isNew) {
                            Spacer(Modifier.width(1.unit))
                            NewLabel()
                        }
                    }
                    if (action != null) {
                        // The action lambda runs in RowScope, so callers can use weight or align
                        // inside it.
                        Row(Modifier.padding(start = 0.5.unit), content = action)
                    }
                }
                if (description != null) {
                    // The description gets end padding and a minimum height of 3 units, with a 5
                    // dp gap under the name row.
                    Column(Modifier.padding(end = APP_HORIZONTAL_PADDING).heightIn(min = 3.unit)) {
                        Spacer(Modifier.height(5.dp))
                        description()
                    }
                }
            }
        }
    }

    // Restarts whenever selected changes and acts only on true, so deselecting never scrolls; it
    // reads the position measured in the latest layout pass.
    LaunchedEffect(selected) {
        if (selected) {
            // Example: a viewport height of 600 gives centerY 300; a row at 120 lies above it, so
            // the target is 0, and a row at 900 with height 40 targets 900 - 300 - 100 = 500.
            val centerY = viewportSize.height / 2
            val target = if (positionInList < centerY) {
                0
            } else {
                positionInList - centerY - (height * 2.5).roundToInt()
            }
            // animateScrollTo suspends; if selected changes again before it ends, the effect is
            // cancelled together with the animation.
            viewportScrollState.animateScrollTo(target)
        }
    }
}



// Encoded string table, decoded once on first use.
internal object InstalledToolStrings {
    /**
     * Decoded when the object is first accessed, which happens at the first read of strings in
     * InstalledTool's update tooltip text.
     */
    val strings = decodeAll()

    private fun decodeAll(): Array<String> {
        // Seven slots, filled in chunk order across both blocks; more than seven chunks would
        // overflow results.
        val results = Array(7) { "" }
        var count = 0
        var data = ""
        var length = data.length
        // Initial length of the first block's first chunk; each later length is the char code that
        // follows a chunk.
        var chunkLength = '\n'.code
        // index starts at -1 and is incremented before each read, so reads start at 0 and
        // afterwards just past each length character.
        var index = -1
        var key = 56
        var secondBlock = false
        while (true) {
            index++
            val chunk = data.substring(index, index + chunkLength)
            results[count++] = decode(key, prepare(chunk))
            index += chunkLength
            if (index < length) {
                // Each chunk is prefixed by its length.
                chunkLength = data[index].code
                continue
            }
            // Ending the second block stops decoding; ending the first switches data, the first
            // chunk length and the key to the second block and resets index.
            if (secondBlock) {
                break
            }
            data = ""
            length = data.length
            chunkLength = '2'.code
            index = -1
            key = 31
            secondBlock = true
        }
        return results
    }

    /**
     * Only one-character chunks get an extra XOR with a fixed value before the per-position
     * decode; longer chunks pass through unchanged.
     */
    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x24).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with the block key combined with a mask chosen by position modulo 7, so
     * positions 2 and 9 use the same mask; applying the same XOR twice restores the input.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 57
                1 -> 87
                2 -> 21
                3 -> 114
                4 -> 63
                5 -> 39
                else -> {
                    36
                }
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the JVM's pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}

/**
 * Row for a tool installed and managed by the application manager. The display name is the
 * channel's custom name, with the feed name passed as fallback, and the description shows version
 * or progress. The action row offers an update button while an update exists and no action runs,
 * always followed by InstalledToolMenu. The opening flag comes from the caller.
 */
@Composable
fun InstalledTool(
    entry: ApplicationManagerModelLocalEntryModel,
    draggable: Boolean,
    selected: Boolean,
    available: Boolean,
    opening: Boolean,
    onClick: (() -> Unit)?,
    onUninstalling: (ToolUninstallInfo) -> Unit
) {
    val manager = LocalApplicationManager.current
    val i18n = LocalI18n.current

    rememberResettableState(false, openingStateDuration)
    val progress = entry.progress
    val defaultUpdate = entry.defaultUpdate
    val settings: ChannelSettings? = entry.settings
    val name = settings?.customName.ifNullOrEmpty(entry.feedItem.name)
    Tool(
        name,
        entry.feedItem.iconUrl,
        nameDescriptor = translateVendor(entry.feedItem.vendor),
        selected = selected,
        draggable = draggable,
        onClick = onClick,
        description = {
            ToolDescription(entry, opening)
        },
        action = {
            Row(
                modifier = Modifier.padding(end = APP_HORIZONTAL_PADDING),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button is hidden while any action is in progress, which also removes the
                // hotkey binding.
                if (defaultUpdate != null && progress == null) {
                    // Starts the update; the hotkey is only bound while the tool is selected.
                    val updateApplication: () -> Unit = { manager.update(entry) }
                    if (selected) {
                        HotkeyEffect(UpdateSelectedTool, updateApplication)
                    }
                    val version = defaultUpdate.feedItem.version
                    val build = defaultUpdate.feedItem.build
                    // Version and build are joined by a fixed separator from the string table; the
                    // hotkey text is appended only for the selected row, matching the binding
                    // above.
                    val versionText = "$version${InstalledToolStrings.strings[4]}$build${""}"
                    BoxWithTooltip(
                        tooltip = {
                            if (selected) {
                                TooltipText("$versionText, ${UpdateSelectedTool.getHotkey()}")
                            } else {
                                TooltipText(versionText)
                            }
                        }
                    ) {
                        TextButton(
                            text = i18n.tr("updateCurrentApplication"),
                            onClick = updateApplication
                        )
                    }
                }

                // Rendered for every installed entry, with or without an update.
                InstalledToolMenu(entry, available, onUninstalling)
            }
        }
    )
}




/**
 * Decodes 26 texts for ManuallyInstalledTool during object initialization. The source is read as
 * two segments of chunks, the first decoded with one key and the second with another. Each chunk's
 * length is the char code stored after the previous chunk, and the table is published only after
 * the second segment's last chunk.
 */
private object ToolRowStrings {
  /**
   * Only init assigns it, after every chunk is stored, so readers outside the object always see
   * the complete table.
   */
  lateinit var strings: Array<String>
    private set

  /**
   * One-character chunks get an extra XOR with a fixed value; longer ones are left as they are.
   */
  private fun toCharArray(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 20).toChar()
    }
    return chars
  }

  /**
   * Walks the chars in place, XORing each with the key combined with a mask chosen by position
   * modulo 7, and interns the result once the index reaches the length.
   */
  private fun decodeChars(key: Int, chars: CharArray): String {
    val length = chars.size

    var index = 0
    while (true) {
      if (length <= index) {
        return (String(chars) as java.lang.String).intern()
      }

      val c = chars[index]
      val mask = when (index % 7) {
        0 -> 94
        1 -> 73
        2 -> 27
        3 -> 124
        4 -> 76
        5 -> 93
        else -> 20
      }

      chars[index] = (c.code xor (key xor mask)).toChar()
      index++
    }
  }

  // Decodes the string table chunk by chunk; each chunk's length is stored in the char after it.
  init {
    val decoded = arrayOfNulls<String>(26)
    var count = 0
    var source = ""
    var length = source.length
    var chunkLength = 6
    var pos = -1
    // Each outer pass decodes one first-segment chunk with the first key, which the else branch
    // stores; at the end of that segment control stays in the inner loop for the second segment.
    outer@ while (true) {
      var key = 54
      pos++
      var chunk = source.substring(pos, pos + chunkLength)
      // phase -1 marks a first-segment chunk just read; phase 0 marks second-segment chunks, which
      // the inner loop keeps reading with the second key until the source ends.
      var phase = -1
      while (true) {
        val value = decodeChars(key, toCharArray(chunk))
        when (phase) {
          0 -> {
            decoded[count++] = value
            pos += chunkLength
            if (pos < length) {
              chunkLength = source[pos].code
            } else {
              // The table is assigned only here, after the second segment's last chunk.
              strings = decoded as Array<String>
              break@outer
            }
          }

          else -> {
            decoded[count++] = value
            pos += chunkLength
            if (pos < length) {
              chunkLength = source[pos].code
              // More first-segment chunks remain, so the outer loop restarts, which also resets
              // the key to the first segment's key.
              continue@outer
            }
            // First segment exhausted: load the second segment and reset pos so the increment
            // below starts reading at 0.
            source = ""
            length = source.length
            chunkLength = 11
            pos = -1
          }
        }

        // Key used for every chunk of the second segment.
        key = 34
        pos++
        chunk = source.substring(pos, pos + chunkLength)
        phase = 0
      }
    }
  }
}

/**
 * Row for a tool installed outside the application manager. Clicking launches it and sets an
 * opening flag held by rememberResettableState with openingStateDuration. While no action runs,
 * the action row shows an update tooltip and a promoted uninstall button. Installed entries also
 * get a dropdown whose items depend on defaultUpdate, promoteUninstall, canBeUninstalled and
 * toolScreens.
 */
@Composable
fun ManuallyInstalledTool(
  model: ApplicationManagerModelLocalEntryModel,
  onUninstalling: (ToolUninstallInfo) -> Unit,
  onLaunch: () -> Unit,
) {
  val applicationManager = LocalApplicationManager.current
  val osIntegrationManager = LocalOsIntegration.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  val name = model.feedItem.name
  val progress = model.progress
  val defaultUpdate = model.defaultUpdate
  val installed = model.isInstalled
  val promoteUninstall = model.promoteUninstall
  val canBeUninstalled = model.canBeUninstalled

  var openingState by rememberResettableState(false, openingStateDuration)

  val vendor = translateVendor(model.feedItem.vendor)
  val iconUrl = model.feedItem.iconUrl

  Tool(
    name,
    iconUrl,
    nameDescriptor = vendor,
    onClick = {
      openingState = true
      onLaunch()
    },
    description = { ToolDescription(model, openingState) },
  ) {
    // Read once per composition; a null result cuts the action row short at two points below.
    val guard = toolScreens()
    Row(
      modifier = Modifier.padding(end = APP_HORIZONTAL_PADDING),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
      content = {
        run<Unit> {
          // While any action is in progress, neither the update tooltip nor the promoted uninstall
          // button is shown.
          if (progress != null) return@run

          if (defaultUpdate != null) {
            val feedItem = defaultUpdate.feedItem
            // The tooltip text is version, a fixed separator and build; its content is the update
            // button.
            TooltipArea(
              feedItem.version +
                ToolRowStrings.strings[18] +
                feedItem.build +
                ""
            ) {
              ManuallyInstalledToolVersionTooltip(i18n, applicationManager, model)
            }

            // With an update shown and no stored screens, the promoted uninstall button is
            // skipped.
            if (guard == null) return@run
          }

          if (promoteUninstall) {
            val buttonText = i18n.tr(ToolRowStrings.strings[14])
            // Clicking passes a ToolUninstallInfo for this entry to onUninstalling.
            val uninstallClick = ManuallyInstalledToolUninstallAction(onUninstalling, model)
            Button(
              buttonText,
              uninstallClick,
              Modifier.padding(end = 0.5.unit),
              isEnabledOnGrey = true,
            )
          }
        }

        if (installed) {
          val dropdownItems = ArrayList<DropdownItem?>()
          // The header text starts with a template filled with the tool name; a further sentence
          // is appended after a space for an available update and another for a promoted
          // uninstall.
          var headerText = i18n.tra(
            ToolRowStrings.strings[17],
            *arrayOf(Pair(ToolRowStrings.strings[16], name))
          )

          if (defaultUpdate != null) {
            headerText = headerText + " " +
              i18n.tra(
                ToolRowStrings.strings[3],
                *arrayOf(Pair(ToolRowStrings.strings[6], ToolRowStrings.strings[23]))
              )
          }

          if (promoteUninstall) {
            headerText = headerText + " " +
              i18n.tra(
                ToolRowStrings.strings[9],
                *arrayOf(
                  Pair(
                    ToolRowStrings.strings[21], ToolRowStrings.strings[25]
                  )
                )
              )
          }

          // The first item is a disabled header drawn as caption text, followed by a delimiter.
          dropdownItems.add(
            DropdownItem(
              "",
              disabled = true,
              content = {
                ManuallyInstalledToolDropdownHeader(i18n, headerText)
              }
            )
          )
          dropdownItems.add(DropdownItem.delimiter)

          run<Unit> {
            // The update item appears only when an update exists and uninstalling is not promoted,
            // and is enabled only while no action runs.
            if (promoteUninstall) return@run
            if (defaultUpdate == null) return@run

            dropdownItems.add(
              DropdownItem(
                i18n.tr(ToolRowStrings.strings[15]),
                ToolRowStrings.strings[12],
                progress == null
              )
            )
          }

          // Always present; its label is a template filled with the platform's file manager name.
          dropdownItems.add(
            DropdownItem(
              i18n.tra(
                ToolRowStrings.strings[13],
                *arrayOf(Pair(ToolRowStrings.strings[24], osIntegrationManager.fileManagerName))
              ),
              ToolRowStrings.strings[0]
            )
          )

          run<Unit> {
            // Trace: a removable tool with promoted uninstall adds nothing more; a removable tool
            // otherwise adds the uninstall item, then the delimiter and disabled item only when
            // toolScreens is non-null; a tool that cannot be uninstalled gets the delimiter and
            // disabled item directly.
            if (canBeUninstalled) {
              if (promoteUninstall) return@run
              dropdownItems.add(
                DropdownItem(
                  ToolRowStrings.strings[19],
                  progress == null,
                  content = {
                    ManuallyInstalledToolUninstallLabel(i18n)
                  }
                )
              )

              if (guard == null) return@run
            }

            dropdownItems.add(DropdownItem.delimiter)
            // This last item is always disabled; its label template takes two values, one of them
            // the tool name.
            dropdownItems.add(
              DropdownItem(
                i18n.tra(
                  ToolRowStrings.strings[1],
                  *arrayOf(
                    Pair(
                      ToolRowStrings.strings[21], ToolRowStrings.strings[25]
                    ), Pair(ToolRowStrings.strings[20], name)
                  )
                ),
                "",
                false
              )
            )
          }

          // All dropdown callbacks report under InstalledToolsPopup with mouse data marked
          // manually installed as true, where InstalledToolMenu uses false.
          val eventId = Counters.UI.InstalledToolsPopup
          val data = EventGenerator.Mouse.plus(EventData.ManuallyInstalled(true))
          val items = dropdownItems.toList()
          val indication = MoreIconHoverIndication()
          // A selection is routed by item id to ManuallyInstalledToolActionHandler; the dismiss
          // and cancel callbacks record Close and Open events.
          Dropdown(
            items,
            ManuallyInstalledToolSelection(
              applicationManager,
              onUninstalling,
              model,
              osIntegrationManager,
              statisticsManager,
              eventId,
              data
            ),
            ManuallyInstalledToolDismissRequest(statisticsManager, eventId, data),
            ManuallyInstalledToolCancel(statisticsManager, eventId, data),
            indication = indication,
          ) {
            ManuallyInstalledToolMoreIcon()
          }
        }
      })
  }
}

/**
 * Content of the tooltip area shown next to a tool that has an update available.
 *
 * @param entry The local entry model of the tool.
 */
@Composable
private fun ManuallyInstalledToolVersionTooltip(
  i18n: I18n,
  applicationManager: ApplicationManager,
  entry: ApplicationManagerModelLocalEntryModel
) {
  TextButton(i18n.tr(ToolRowStrings.strings[15])) {
    // Runs the update through applicationManager.launch with the tool's application type and
    // channel id, unlike InstalledTool's entry-based update call.
    applicationManager.launch { applicationManager.updateLocalApplication(entry.feedItem.applicationType, entry.channelId) }
  }
}

/**
 * Click handler of the uninstall button shown when uninstalling is promoted.
 */
private fun ManuallyInstalledToolUninstallAction(
  onUninstalling: (ToolUninstallInfo) -> Unit,
  entry: ApplicationManagerModelLocalEntryModel
): () -> Unit = { onUninstalling(ToolUninstallInfo(entry)) }

/**
 * Header row of the tool's dropdown menu.
 */
@Composable
private fun ManuallyInstalledToolDropdownHeader(i18n: I18n, header: String) {
  Text(header, style = MaterialTheme.typography.caption)
}

/**
 * Label of the uninstall item in the tool's dropdown menu.
 */
@Composable
private fun ManuallyInstalledToolUninstallLabel(i18n: I18n) {
  // ManuallyInstalledToolRowContent returns a RowScope lambda, which is invoked with this Row's
  // scope.
  Row { ManuallyInstalledToolRowContent(i18n)(this) }
}

/**
 * Anchor content that opens the tool's dropdown menu.
 */
@Composable
private fun ManuallyInstalledToolMoreIcon() {
  ComposableSingletonsToolsListKt.lambda_1()
}

/**
 * Handles a selected item of the tool's dropdown menu.
 */
private fun ManuallyInstalledToolSelection(
  applicationManager: ApplicationManager,
  onUninstalling: (ToolUninstallInfo) -> Unit,
  entry: ApplicationManagerModelLocalEntryModel,
  osIntegrationManager: OSIntegrationManager,
  statisticsManager: StatisticsManager,
  eventId: Counters.UI,
  data: EventData
): (String) -> Unit =
  ManuallyInstalledToolActionHandler(applicationManager, onUninstalling, entry, osIntegrationManager, statisticsManager, eventId, data)

/**
 * Called when the tool's dropdown menu is dismissed.
 */
private fun ManuallyInstalledToolDismissRequest(
  statisticsManager: StatisticsManager,
  eventId: Counters.UI,
  data: EventData
): () -> Unit = { statisticsManager.event(eventId, data + EventAction.Close) }

/**
 * Called when the tool's dropdown menu is cancelled.
 */
private fun ManuallyInstalledToolCancel(
  statisticsManager: StatisticsManager,
  eventId: Counters.UI,
  data: EventData
): () -> Unit = { statisticsManager.event(eventId, data + EventAction.Open) }



/**
 * Row for an online tool. Clicking launches it and sets an opening flag. The description is
 * secondary text while that flag is set and otherwise a link to the home page. The action row is a
 * one-item dropdown whose selection starts uninstalling the entry.
 */
@Composable
fun OnlineTool(entry: ApplicationManagerModelLocalEntryModel,
               onUninstalling: (ToolUninstallInfo) -> Unit,
               onLaunch: () -> Unit) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    // Falls back to false three seconds after the tool was launched
    var openingState by rememberResettableState(false, openingStateDuration)

    Tool(
        entry.feedItem.name,
        entry.feedItem.iconUrl,
        nameDescriptor = translateVendor(entry.feedItem.vendor),
        onClick = {
            openingState = true
            onLaunch()
        },
        description = {
            if (openingState) {
                SecondaryText(i18n.tr(OnlineToolContent.strings[3]))
            } else {
                // The link opens feedItem.homeUrl in body2 style.
                Link(
                    i18n.tr(OnlineToolContent.strings[1]),
                    url = entry.feedItem.homeUrl,
                    style = MaterialTheme.typography.body2
                )
            }
        }
    ) {
        Row(
            Modifier.padding(end = APP_HORIZONTAL_PADDING),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The single item uses the same string entry as its id and, translated, as its label;
            // selecting it passes a ToolUninstallInfo to onUninstalling.
            Dropdown(
                listOf(DropdownItem(OnlineToolActions.strings[3]) {
                    Text(i18n.tr(OnlineToolActions.strings[3]))
                }),
                {
                    statisticsManager.run {
                    }
                    onUninstalling(ToolUninstallInfo(entry))
                },
                {
                    statisticsManager.run {
                    }
                },
                {
                    statisticsManager.run {
                    }
                },
                indication = MoreIconHoverIndication(),
                anchor = ComposableSingletonsToolsListKt.lambda_2,
            )
        }
    }
}

/**
 * Encoded string table of the tool's second row.
 */
private object OnlineToolContent {
    /**
     * Assigned once in the init block, after both parts are decoded.
     */
    val strings: Array<String>

    init {
        // Four slots shared by both parts; more chunks than that would overflow the table.
        val table = Array(4) { "" }
        var index = 0
        var data = ""
        var length = data.length
        var chunkLength = 19
        var position = -1
        var key = 33
        var secondPart = false
        while (true) {
            position++
            table[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
            // position lands on the length char after each chunk; while it is inside data, its
            // code sets the next length, and the next pass skips it by incrementing first.
            position += chunkLength
            if (position < length) {
                chunkLength = data[position].code
                continue
            }
            // The second part's end stops decoding; the first part's end loads the second part
            // with its own length and key.
            if (secondPart) {
                break
            }
            data = ""
            length = data.length
            chunkLength = 30
            position = -1
            key = 127
            secondPart = true
        }
        strings = table
    }

    /**
     * One-character chunks get an extra fixed XOR; others are unchanged.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6b).toChar()
        }
        return chars
    }

    /**
     * XORs each char with the key combined with a mask cycling on position modulo 7, then interns
     * the result.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 88
                1 -> 56
                2 -> 71
                3 -> 57
                4 -> 64
                5 -> 57
                else -> 107
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/**
 * Encoded string table of the tool's actions row.
 */
private object OnlineToolActions {
    /**
     * Assigned once in the init block, after both parts are decoded.
     */
    val strings: Array<String>

    init {
        // Seven slots shared by both parts; more chunks would overflow the table.
        val table = Array(7) { "" }
        var index = 0
        var data = ""
        var length = data.length
        var chunkLength = 24
        var position = -1
        var key = 120
        var secondPart = false
        while (true) {
            position++
            table[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
            // position lands on the length char after each chunk; its code sets the next chunk
            // length while it is still inside data.
            position += chunkLength
            if (position < length) {
                chunkLength = data[position].code
                continue
            }
            if (secondPart) {
                break
            }
            data = ""
            length = data.length
            chunkLength = 74
            position = -1
            key = 37
            secondPart = true
        }
        strings = table
    }

    /**
     * One-character chunks get an extra fixed XOR; others are unchanged.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        return chars
    }

    /**
     * XORs each char with the key combined with a mask cycling on position modulo 7, then interns
     * the result.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 85
                1 -> 53
                2 -> 13
                3 -> 2
                4 -> 85
                5 -> 83
                else -> 37
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}




/**
 * Row for a tool that can be installed. Fresh tools carry the new label and are upgraded to
 * Revealed once laid out inside a band of window positions. A click logs an Open event and
 * navigates to the tool's screen. The action is an install button inside a version tooltip.
 */
@Composable
fun AvailableTool(model: ApplicationManagerModelRemoteEntryModel) {
    val navigator = LocalNavigator.current
    val statistics = LocalStatisticsManager.current
    val freshnessManager = LocalToolFreshnessManager.current
    val i18n = LocalI18n.current
    val viewportHeight = LocalViewportSize.current.height
    val density = LocalDensity.current.density
    val feedItem = model.feedItem
    // Fresh only while no builds are installed and the freshness manager still reports the item as
    // fresh.
    val isFresh = model.installedBuilds.isEmpty() && freshnessManager.isFresh(feedItem)
    val name = feedItem.name
    val vendor = translateVendor(feedItem.vendor)
    // A fresh tool becomes "revealed" once its center has been scrolled into the visible band
    val modifier = if (isFresh && freshnessManager.canUpgradeFreshness(feedItem, Freshness.Revealed)) {
        // The listener is attached only when the upgrade is still possible at composition time;
        // otherwise the plain Modifier is used.
        Modifier.onGloballyPositioned { coordinates ->
            val halfHeight = coordinates.size.center.y / density
            // Example: viewportHeight 500 and halfHeight 20 give lowerBound 180 and upperBound
            // 680, so a row at window y 300 dp is upgraded while one at 690 is not.
            val lowerBound = 700 - viewportHeight - halfHeight
            val upperBound = 700 - halfHeight
            // Window y is divided by density, so it is in dp like halfHeight.
            val y = coordinates.positionInWindow().y / density
            if (y > lowerBound && y < upperBound && isFresh) {
                freshnessManager.upgradeFreshness(feedItem, Freshness.Revealed)
            }
        }
    } else {
        Modifier
    }
    // Arguments are positional: modifier, vendor as nameDescriptor and isFresh as isNew.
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
        action = {
            Row(modifier = Modifier.padding(end = APP_HORIZONTAL_PADDING)) {
                val applicationManager = LocalApplicationManager.current
                // Tooltip template filled with the feed item's version and build; its content is
                // the install button.
                TooltipArea(
                    i18n.tra(
                        strings[1],
                        strings[2] to model.feedItem.version,
                        strings[6] to model.feedItem.build,
                    )
                ) {
                    AvailableToolButtons(model, i18n, statistics, applicationManager)
                }
            }
        },
    )
}



/**
 * Header of a tools column: the given content, followed by the item count and, for new
 * entries, a tooltip indicator. Both indicators fade in and out with [displayIndicators].
 */
@Composable
internal fun ColumnHeader(
  count: Int,
  displayIndicators: Boolean,
  modifier: Modifier = Modifier,
  new: Boolean = false,
  content: @Composable () -> Unit
) {
  val screens = toolScreens()
  val i18n = LocalI18n.current

  Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    content()
    // The count fades with displayIndicators alone, while the info icon needs both
    // displayIndicators and new.
    FadeInOut(displayIndicators) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(modifier = Modifier.width(0.75.unit))
        SecondaryText(
          text = count.toString(),
          style = MaterialTheme.typography.subtitle2
        )
      }
    }
    FadeInOut(displayIndicators && new) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(modifier = Modifier.width(1.unit))
        TooltipArea(i18n.tr(TooltipStrings.strings[6])) {
          // The icon has no content description; its explanation is the tooltip text.
          Icon(Icons.Outlined.Info, contentDescription = null)
        }
      }
    }
  }
}

// Holds the encoded texts of the "new" indicator, decoded once on first use.
private object TooltipStrings {
  /**
   * Assigned after both blocks are decoded; read by ColumnHeader and ToolDescription.
   */
  val strings: Array<String>

  init {
    // Eight slots shared by both blocks; more chunks would overflow the table.
    val decoded = arrayOfNulls<String>(8)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 0x18
    var pos = -1
    // seed is the per-block key and changes when the first block ends.
    var seed = 81
    var secondBlock = false
    while (true) {
      pos++
      val chunk = data.substring(pos, pos + chunkLength)
      decoded[count++] = decode(seed, mask(chunk))
      pos += chunkLength
      // While pos is inside data, the char after a chunk gives the next chunk's length.
      if (pos < length) {
        chunkLength = data[pos].code
        continue
      }
      if (secondBlock) {
        break
      }
      data = ""
      length = data.length
      chunkLength = 0x12
      pos = -1
      seed = 21
      secondBlock = true
    }

    // Unchecked cast: slots no chunk filled stay null.
    @Suppress("UNCHECKED_CAST")
    strings = decoded as Array<String>
  }

  /**
   * One-character chunks get an extra fixed XOR; others are unchanged.
   */
  private fun mask(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x47).toChar()
    }
    return chars
  }

  /**
   * XORs each char with the seed combined with a value chosen by position modulo 7, then interns
   * the result.
   */
  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val key = when (index % 7) {
        0 -> 113
        1 -> 1
        2 -> 42
        3 -> 110
        4 -> 115
        5 -> 17
        else -> 71
      }
      chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}





/**
 * Shows the current action's title, an optional cancel link and a linear bar. Progress values are
 * sampled every 100 ms, and the bar animates towards each sampled value. A value at or below
 * 0.0001 shows an indeterminate bar instead.
 */
@Composable
private fun ProgressBar(progress: ActionProgress) {
    val i18n: I18n = LocalI18n.current

    // sample(100L) emits at most the latest value per 100 ms period, limiting recompositions; the
    // flow's current value seeds the state for the first frame.
    val progressState = progress.value.sample(100L).collectAsState(progress.value.value)

    // Remembered once, starting at the first sampled value; later values reach it only through the
    // effect below.
    val animatedProgress = remember { Animatable(progressState.value) }

    // Keyed on the sampled value, so each new value restarts the effect and animateTo continues
    // from wherever the previous animation stopped.
    LaunchedEffect(progressState.value) {
        animatedProgress.animateTo(progressState.value, ProgressIndicatorDefaults.ProgressAnimationSpec)
    }

    // Title and cancelability come from the progress state, collected separately from the numeric
    // value and without sampling.
    val messageState = progress.state.collectAsState()

    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Text(title, weight(1f), style=body2)
            Text(
                messageState.value.title,
                Modifier.weight(1f),
                style = MaterialTheme.typography.body2
            )

            // Cancel button if cancelable
            if (messageState.value.isCancelable) {
                val cancelLabel = i18n.tr(strings[33])
                // Clicking calls cancel on the progress.
                LinkButton(cancelLabel, { progress.cancel() })
            }
        }

        // Spacer 0.5 unit
        val padded = Modifier.padding(top = 0.5.unit).fillMaxWidth()

        // Rounded ends of half the stroke width
        val barShape = RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2)
        val clipped = padded.clip(barShape)

        // The choice follows the sampled value, not the animated one: 0 shows the indeterminate
        // bar, while 0.2 shows the bar animating towards 0.2.
        if (progressState.value <= 0.0001f) {
            // Indeterminate
            LinearProgressIndicator(clipped)
        } else {
            // Determinate
            LinearProgressIndicator(animatedProgress.value, clipped)
        }
    }
}




/**
 * Builds the menu of a managed installed tool and hands it to Dropdown. Items are added in a fixed
 * order, and every item that names a version is enabled only while no action is in progress.
 * Selections go to InstalledToolMenuHandler by item id, while close and open are logged under
 * InstalledToolsPopup.
 */
@Composable
private fun InstalledToolMenu(
    entry: ApplicationManagerModelLocalEntryModel,
    available: Boolean,
    onUninstalling: (ToolUninstallInfo) -> Unit
) {
    val applicationManager = LocalApplicationManager.current
    val navigator = LocalNavigator.current
    val settingsManager = LocalSettingsManager.current
    val settings by settingsManager.settings.collectAsState()
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Build numbers appear in version labels only when internal settings are enabled and
    // showInstalledBuild is on.
    val showBuildVersion = settings.internal.enabled && settings.internal.showInstalledBuild
    val noActionRunning = entry.progress == null
    val menuItems = mutableListOf<DropdownItem>()
    if (entry.settingsModel.resharper != null) {
        menuItems.add(DropdownItem(i18n.tr(strings[14]), strings[63]))
    }
    // Always added, and enabled only for installed entries.
    menuItems.add(DropdownItem(i18n.tr(strings[70]), strings[8], entry.isInstalled))
    if (entry.feedItem.whatsNew != null) {
        menuItems.add(DropdownItem(i18n.tr(strings[13]), strings[30]))
    }
    // Added only when the caller passes available as true.
    if (available) {
        menuItems.add(DropdownItem(i18n.tr(strings[34]), strings[20]))
    }
    menuItems.add(DropdownItem.delimiter)
    val defaultUpdate = entry.defaultUpdate
    if (defaultUpdate != null) {
        // With an expired or missing license, an extra version item precedes the regular update
        // item; both use the same version text.
        if (entry.license.status == LicenseState.EXPIRED || entry.license.status == LicenseState.NO_LICENSE) {
            menuItems.add(DropdownItem(
                i18n.tra(strings[6], strings[67] to getToolVersion(defaultUpdate.feedItem, showBuildVersion)),
                strings[43], noActionRunning))
        }
        menuItems.add(DropdownItem(
            i18n.tra(strings[12], strings[67] to getToolVersion(defaultUpdate.feedItem, showBuildVersion)),
            strings[72], noActionRunning))
    }
    // Rollback and downgrade items each appear only when the entry carries that target, labeled
    // with the target's version.
    val installRollback = entry.installRollback
    if (installRollback != null) {
        menuItems.add(DropdownItem(
            i18n.tra(strings[45], strings[67] to getToolVersion(installRollback.feedItem, showBuildVersion)),
            strings[42], noActionRunning))
    }
    val downgrade = entry.downgrade
    if (downgrade != null) {
        menuItems.add(DropdownItem(
            i18n.tra(strings[53], strings[67] to getToolVersion(downgrade, showBuildVersion)),
            strings[65], noActionRunning))
    }
    // the skip item skips the pending default update (skipDefaultUpdateItem)
    if (defaultUpdate != null) {
        menuItems.add(DropdownItem(
            i18n.tra(strings[23], strings[67] to getToolVersion(defaultUpdate.feedItem, showBuildVersion)),
            strings[71], noActionRunning))
    }
    // Last item, drawn in the error color through LocalContentColor and sharing its row content
    // with the manually installed tool's uninstall label; it is disabled while an action runs.
    menuItems.add(DropdownItem(strings[27], noActionRunning) {
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.onError) {
            Row { ManuallyInstalledToolRowContent(i18n)(this) }
        }
    })
    val event = Counters.UI.InstalledToolsPopup
    // Marked false here, while ManuallyInstalledTool marks the same event data true, so both menus
    // report under one counter.
    val eventData = EventGenerator.Mouse.plus(EventData.ManuallyInstalled(false))
    Dropdown(
        menuItems,
        InstalledToolMenuHandler(applicationManager, statisticsManager, navigator, entry, onUninstalling, event, eventData),
        { statisticsManager.event(event, eventData.plus(EventAction.Close)) },
        { statisticsManager.event(event, eventData.plus(EventAction.Open)) },
        indication = MoreIconHoverIndication(),
        anchor = ComposableSingletonsToolsListKt.lambda_4,
    )
}



/**
 * Description of local entries: a progress bar while a visible action runs, and otherwise a
 * version text with a build tooltip. A what's-new link follows when the default update's feed item
 * has whatsNew.
 */
@Composable
private fun ToolDescription(model: ApplicationManagerModelLocalEntryModel, opening: Boolean) {
    val i18n = LocalI18n.current
    val settings by LocalSettingsManager.current.settings.collectAsState()

    val progress = model.progress

    // With internal settings enabled, a detected tool follows showManuallyInstalledBuild and any
    // other tool follows showInstalledBuild; with them disabled the build never shows.
    val showBuild = settings.internal.enabled && if (model.isDetected) {
        settings.internal.showManuallyInstalledBuild
    } else {
        settings.internal.showInstalledBuild
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A progress whose type is HIDDEN falls back to the version text.
            if (progress != null && progress.state.value.type != ActionProgress.ProgressType.HIDDEN) {
                ProgressBar(progress)
            } else {
                val releasedDate = model.feedItem.released
                val locale = i18n.locale
                // The release date is only appended when both the release and expiry dates are known
                val extraInfo = remember(releasedDate, locale) {
                    var info = ""
                    if (releasedDate.isNotEmpty() && model.feedItem.expires.isNotEmpty()) {
                        info += formatReleasedDate(releasedDate, locale)
                    }
                    info
                }

                // The tooltip template gets the build followed directly by the formatted date, if
                // any.
                TooltipArea(i18n.tra(strings[61], strings[73] to model.feedItem.build + extraInfo)) {
                    SecondaryText(
                        if (opening) {
                            // While opening, a fixed opening text replaces the version.
                            i18n.tr(TooltipStrings.strings[3])
                        } else {
                            var buildVersion = getToolVersion(model.feedItem, showBuild)
                            // When the entry must be told apart from others, a space and a
                            // template filled with the channel's quality name are appended;
                            // without a quality nothing is added.
                            buildVersion += if (model.shouldDisambiguate) {
                                model.settings?.filter?.quality?.name?.let { " ${i18n.tra(TooltipStrings.strings[2], TooltipStrings.strings[1] to it)}" }
                                    ?: ""
                            } else ""
                            buildVersion
                        }
                    )
                }
            }
        }
        // The link appears only when the pending update carries what's-new data, after a spacer of
        // WHATS_NEW_LINK_BIG_SIZE units.
        if (model.defaultUpdate?.feedItem?.whatsNew != null) {
            Spacer(Modifier.height(WHATS_NEW_LINK_BIG_SIZE.unit))
            WhatsNewInToolLink(model = model, EventSource.ToolTab)
        }
    }
}

/**
 * Height, in units, of the spacer above the what's-new link.
 */
private const val WHATS_NEW_LINK_BIG_SIZE = 0.75

/** The install button of an available tool. */
@Composable
private fun AvailableToolButtons(
    model: ApplicationManagerModelRemoteEntryModel,
    i18n: I18n,
    statisticsManager: StatisticsManager,
    applicationManager: ApplicationManager,
) {
    // The label key is passed to i18n.tr as a literal.
    TextButton(i18n.tr("Install")) {
        // The Action event is logged before the install is launched.
        statisticsManager.event(Counters.UI.AvailableTools, EventAction.Action + EventGenerator.Mouse + EventData.Tool(model.feedItem.applicationType))
        // Installs the build named in the feed item through applicationManager.launch.
        applicationManager.launch { applicationManager.installApplication(model.feedItem.applicationType, model.feedItem.build) }
    }
}

/** A flat button that shows only its text. */
@Composable
fun TextButton(text: String, onClick: () -> Unit) {
    // Delegates to the material TextButton with the text as its only content.
    androidx.compose.material.TextButton(onClick = onClick) {
        Text(text)
    }
}

/** The text of a tooltip, on a raised surface. */
@Composable
fun TooltipText(text: String) {
    // Rounded 0.5-unit corners with 0.5-unit elevation; the text is padded by 1 unit in caption
    // style.
    Surface(shape = RoundedCornerShape(0.5.unit), elevation = 0.5.unit) {
        Text(text, Modifier.padding(1.unit), style = MaterialTheme.typography.caption)
    }
}
