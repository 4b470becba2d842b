/*
 * Builds the menu callback for one installed tool entry. The returned lambda compares the chosen
 * action string against decoded identifiers in actionNames and against entries of strings. A match
 * then starts a coroutine on applicationManager, hands uninstall details to the caller, or
 * navigates to a screen. After that dispatch it logs an analytics event whenever SelectedItem maps
 * the action to event data, even if no branch matched. actionNames is filled when the file loads,
 * so it is ready before the lambda first runs.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.analytics.SelectedItem
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.ToolUninstallInfo
import compose.navigation.Navigator
import kotlinx.coroutines.launch
import navigation.Screen

/**
 * Every branch reads the application type and channel from entry, so each action targets exactly
 * that installation.
 */
internal fun InstalledToolMenuHandler(
    applicationManager: ApplicationManager,
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    entry: ApplicationManagerModelLocalEntryModel,
    onUninstalling: (ToolUninstallInfo) -> Unit,
    event: Counters.UI,
    eventData: EventData
): (String) -> Unit = { menuAction ->
    when (menuAction) {
        // launch returns at once, so the update runs in a coroutine while the menu handler
        // finishes and logs its event.
        actionNames[0] -> applicationManager.launch { updateTool(applicationManager, entry) }
        // Nothing is uninstalled here; the caller receives name, type and channel and decides what
        // happens next.
        actionNames[8] -> { onUninstalling(ToolUninstallInfo(entry.feedItem.name, entry.feedItem.applicationType, entry.channelId)) }
        actionNames[4] -> applicationManager.launch { applicationManager.openInstallationFolder(entry.feedItem.applicationType, entry.channelId) }
        actionNames[6] -> applicationManager.launch { rollbackTool(applicationManager, entry) }
        actionNames[3] -> applicationManager.launch { applicationManager.repairApplication(entry.feedItem.applicationType, entry.channelId) }
        actionNames[7] -> applicationManager.launch { applicationManager.removeFromList(entry.feedItem.applicationType, entry.channelId) }
        actionNames[2] -> { navigator.navigate(Screen.ToolVersions(entry.feedItem.applicationType, entry.feedItem.name)) }
        actionNames[9] -> {
            // The statistics call comes before navigation, so the open is recorded even if
            // navigation changes screens.
            statisticsManager.whatsNew(EventAction.Open,
                EventGenerator.Mouse,
                entry.feedItem,
                EventSource.ToolTab)
            // The `== true` comparison turns missing settings into false rather than null.
            navigator.navigate(Screen.WhatsNewInInstalledTool(entry.feedItem,
                ApplicationIdAndChannel(entry.feedItem.applicationType,
                    entry.channelId),
                entry.isDetected,
                entry.settings?.installedViaLink == true))
        }
        actionNames[1] -> {
            // The event value is built by combining the action and generator with the plus
            // operator.
            statisticsManager.event(Counters.UI.ToolSettings, EventAction.Open + EventGenerator.Mouse)
            navigator.navigate(Screen.InstalledToolSettings(ApplicationIdAndChannel(entry.feedItem.applicationType,
                entry.channelId),
                entry.settings?.installedViaLink == true))
        }
        actionNames[10] -> applicationManager.launch {
            applicationManager.launchApplication(entry.feedItem.applicationType,
                entry.channelId)
        }
        // the menu's downgrade, skip-update and activate items (values of the ToolsList string table)
        strings[65] -> applicationManager.launch { downgradeTool(applicationManager, entry) }
        strings[71] -> applicationManager.launch { skipDefaultUpdateTool(applicationManager, entry) }
        strings[63] -> applicationManager.launch { activateTool(applicationManager, entry) }
    }
    SelectedItem.mapValueToEventData(menuAction)?.let { statisticsManager.event(event, eventData + EventAction.Action + it) }
}

// Menu action identifiers are stored encoded and decoded once when the file is loaded.
private val actionNames: Array<String> = run {
    // The eleven slots match indices 0 to 10 used above, and the cast at the end holds only if
    // every slot gets filled.
    val result = arrayOfNulls<String>(11)
    var count = 0
    var packed = ""
    var packedLength = packed.length
    // Only the first chunk uses this fixed length; each later length is read from the character
    // code just before its chunk.
    var chunkLength = 15
    // Starting at -1 lets each round's pre-increment step over the length character.
    var offset = -1
    outer@ while (true) {
        // The first table decodes with key 103 and the second with key 84.
        var key = 103
        offset++
        var chunk = packed.substring(offset, offset + chunkLength)
        // Marks whether decoding has moved on to the second table.
        var secondPart = false
        while (true) {
            result[count++] = decodeString(key, toKeyedChars(chunk))
            offset += chunkLength
            if (secondPart) {
                if (offset >= packedLength) {
                    break@outer
                }
                chunkLength = packed[offset].code
            } else {
                // While the first table still has data, its next length is read and the outer loop
                // restarts with key 103.
                if (offset < packedLength) {
                    chunkLength = packed[offset].code
                    continue@outer
                }
                // When the first table is exhausted, decoding switches to the second table with
                // chunk length 9.
                packed = ""
                packedLength = packed.length
                chunkLength = 9
                offset = -1
            }
            key = 84
            offset++
            chunk = packed.substring(offset, offset + chunkLength)
            secondPart = true
        }
    }
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
}

/**
 * Only one-character strings get an extra XOR with 0x36 before decodeString; for example, code
 * 0x41 becomes 0x77, while longer strings pass through unchanged.
 */
private fun toKeyedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x36).toChar()
    }
    return chars
}

/**
 * Each character is XORed with key xor a mask picked by index mod 7, so the masks repeat every
 * seven characters. For key 103 at index 0, 103 xor 120 gives 31, and index 7 uses 31 again.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 120
            1 -> 20
            2 -> 80
            3 -> 57
            4 -> 45
            5 -> 30
            else -> 54
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // intern makes equal decoded strings share one instance.
    return String(chars).intern()
}
