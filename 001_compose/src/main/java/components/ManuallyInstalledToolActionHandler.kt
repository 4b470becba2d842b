/*
 * Maps a chosen action name to work on one locally installed tool entry and records the choice for
 * analytics. An instance is used as a function of the action name. invoke matches the name against
 * the decoded actionNames table and then does one of three things: it launches an update or a
 * path-opening coroutine on applicationManager, or it passes uninstall details to the
 * onUninstalling callback. It then sends a statistics event.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.SelectedItem
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.ToolUninstallInfo
import kotlinx.coroutines.launch

/**
 * Implementing (String) -> Unit lets an instance be passed wherever a plain action callback is
 * expected, with the entry and all collaborators fixed at construction.
 */
class ManuallyInstalledToolActionHandler(
    private val applicationManager: ApplicationManager,
    private val onUninstalling: (ToolUninstallInfo) -> Unit,
    private val entry: ApplicationManagerModelLocalEntryModel,
    private val osIntegration: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val event: Counters.UI,
    private val eventData: EventData
) : (String) -> Unit {
    override fun invoke(actionName: String) {
        when (actionName) {
            // Both launched branches return at once, and the update runs later on
            // applicationManager's coroutine scope, keyed by the entry's application type and
            // channel.
            actionNames[0] -> applicationManager.launch {
                applicationManager.updateLocalApplication(
                    entry.feedItem.applicationType,
                    entry.channelId
                )
            }

            actionNames[1] -> applicationManager.launch {
                osIntegration.openPath(entry.getFullPath())
            }

            // Nothing is removed here; the callback only receives the tool's name, type and
            // channel.
            actionNames[2] -> notifyUninstalling()
        }
        // This runs after every branch, and also for names that no branch matched, but an event is
        // sent only when SelectedItem maps the name to non-null data.
        SelectedItem.mapValueToEventData(actionName)?.let { data ->
            statisticsManager.event(
                event,
                eventData + EventAction.Action + data
            )
        }
    }

    private fun notifyUninstalling() = onUninstalling(
        ToolUninstallInfo(entry.feedItem.name, entry.feedItem.applicationType, entry.channelId)
    )

    private companion object {
        // The table is stored in two parts of length-prefixed chunks, each part with its own XOR key.
        val actionNames = run {
            val result = Array<String>(4) { "" }
            var index = 0
            var encoded = ""
            var encodedLength = encoded.length
            var lengthByte = 6
            var base = 80
            var secondPart = false
            var i = -1
            while (true) {
                i++
                result[index++] = decode(base, encoded.substring(i, i + lengthByte))
                i += lengthByte
                if (i < encodedLength) {
                    lengthByte = encoded[i].code
                    continue
                }
                // The loop stops after the second part; otherwise i resets to -1 so that the
                // increment at the top starts the new part at index 0.
                if (secondPart) {
                    break
                }
                encoded = ""
                encodedLength = encoded.length
                lengthByte = 9
                base = 4
                secondPart = true
                i = -1
            }
            result
        }

        // Each output character is the input XORed with base and with a key picked by position
        // modulo 7, so the keys repeat every seven characters; position 9, for example, uses the
        // key for 2, which is 81.
        private fun decode(base: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A one-character chunk gets an extra XOR with 60 before the position keys apply.
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(60).toChar()
            }
            val result = StringBuilder()
            for ((position, char) in chars.withIndex()) {
                result.append(
                    when (position % 7) {
                        0 -> 29
                        1 -> 24
                        2 -> 81
                        3 -> 1
                        4 -> 'x'.code
                        5 -> 'M'.code
                        else -> 60
                    }.xor(base xor char.code).toChar()
                )
            }
            // Interning makes equal decoded names share one String instance.
            return result.toString().intern()
        }
    }
}
