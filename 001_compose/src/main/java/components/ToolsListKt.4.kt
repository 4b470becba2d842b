package components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localOsIntegration
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.MoreIconHoverIndication
import compose.components.ToolUninstallInfo
import compose.components.decorations.rememberResettableState
import compose.jewel.TooltipArea
import jewel.Button
import jewel.Dropdown
import jewel.DropdownItem
import jewel.unit
import navigation.Screen
import org.xnap.commons.i18n.I18n
import unnamed.APP_HORIZONTAL_PADDING

private var screenGuard: Array<Screen>? = null

private object ToolRowStrings {
  lateinit var strings: Array<String>
    private set

  private fun toCharArray(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 20).toChar()
    }
    return chars
  }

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
    outer@ while (true) {
      var key = 54
      pos++
      var chunk = source.substring(pos, pos + chunkLength)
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
              strings = decoded as Array<String>
              break@outer
            }
          }

          else -> {
            decoded[count++] = value
            pos += chunkLength
            if (pos < length) {
              chunkLength = source[pos].code
              continue@outer
            }
            source = ""
            length = source.length
            chunkLength = 11
            pos = -1
          }
        }

        key = 34
        pos++
        chunk = source.substring(pos, pos + chunkLength)
        phase = 0
      }
    }
  }
}

@Composable
fun ManuallyInstalledTool(
  model: ApplicationManagerModelLocalEntryModel,
  onUninstalling: (ToolUninstallInfo) -> Unit,
  onLaunch: () -> Unit,
) {
  val applicationManager = localApplicationManager.current
  val osIntegrationManager = localOsIntegration.current
  val statisticsManager = localStatisticsManager.current
  val i18n = localI18n.current

  val name = model.feedItem.name
  val progress = model.progress
  val defaultUpdate = model.defaultUpdate
  val installed = model.isInstalled
  val promoteUninstall = model.promoteUninstall
  val canBeUninstalled = model.canBeUninstalled

  var openingState by rememberResettableState(false, 3000L)

  val vendor = translateVendor(model.feedItem.vendor)
  val iconUrl = model.feedItem.iconUrl

  Tool(
    name,
    iconUrl,
    vendor = vendor,
    onClick = {
      openingState = true
      onLaunch()
    },
    description = { ToolDescription(model, openingState) },
  ) {
    val guard = screenGuard()
    Row(
      modifier = Modifier.padding(end = APP_HORIZONTAL_PADDING),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
      content = {
        run<Unit> {
          if (progress != null) return@run

          if (defaultUpdate != null) {
            val feedItem = defaultUpdate.feedItem
            TooltipArea(
              feedItem.version +
                ToolRowStrings.strings[18] +
                feedItem.build +
                ""
            ) {
              ManuallyInstalledToolVersionTooltip(i18n, applicationManager, model)
            }

            if (guard == null) return@run
          }

          if (promoteUninstall) {
            val buttonText = i18n.tr(ToolRowStrings.strings[14])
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

          val eventId = Counters.UI.InstalledToolsPopup
          val data = EventGenerator.Mouse.plus(EventData.ManuallyInstalled(true))
          val items = dropdownItems.toList()
          val indication = MoreIconHoverIndication()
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
}

/**
 * Click handler of the uninstall button shown when uninstalling is promoted.
 */
private fun ManuallyInstalledToolUninstallAction(
  onUninstalling: (ToolUninstallInfo) -> Unit,
  entry: ApplicationManagerModelLocalEntryModel
): () -> Unit = {}

/**
 * Header row of the tool's dropdown menu.
 */
@Composable
private fun ManuallyInstalledToolDropdownHeader(i18n: I18n, header: String) {
}

/**
 * Label of the uninstall item in the tool's dropdown menu.
 */
@Composable
private fun ManuallyInstalledToolUninstallLabel(i18n: I18n) {
}

/**
 * Anchor content that opens the tool's dropdown menu.
 */
@Composable
private fun ManuallyInstalledToolMoreIcon() {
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
): (DropdownItem) -> Unit = {}

/**
 * Called when the tool's dropdown menu is dismissed.
 */
private fun ManuallyInstalledToolDismissRequest(
  statisticsManager: StatisticsManager,
  eventId: Counters.UI,
  data: EventData
): () -> Unit = {}

/**
 * Called when the tool's dropdown menu is cancelled.
 */
private fun ManuallyInstalledToolCancel(
  statisticsManager: StatisticsManager,
  eventId: Counters.UI,
  data: EventData
): () -> Unit = {}
