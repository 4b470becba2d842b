/*
 * Carries out the confirmed removal of leftover IDE directories. Invoking it records a
 * mouse-triggered delete event and logs the absolute path of every listed directory. It then
 * starts the removal in the disk usage manager's coroutine scope and clears the confirmation flag.
 * The log text and the event key come from a three-entry table that is decoded once, when the
 * companion initializes.
 */
package compose.views

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

internal class DeleteAllAction(
    private val statisticsManager: StatisticsManager,
    private val leftoverIDEDirectoryInfos: List<LeftoverIDEDirectoryInfo>,
    private val diskUsageManager: ApplicationDiskUsage,
    private val confirmDeleteAllState: MutableState<Boolean>
) : () -> Unit {

    companion object {
        // Encrypted string table; each entry is prefixed by its length in the packed literal.
        private val strings: Array<String> = run {
            // Index 0 joins the paths, index 1 keys the event data and index 2 prefixes the log
            // line.
            val result = arrayOfNulls<String>(3)
            var index = 0
            val packed = ""
            val length = packed.length
            // The first chunk length is fixed at 2. Each later length is read from the char just
            // before its chunk, and the increment at the loop's top skips that char.
            var chunkLength = '\u0002'.code
            var offset = -1
            while (true) {
                offset++
                result[index++] = decode(111, toMaskedChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // The loop ends when the offset reaches the end of the packed literal, so the
                // literal must hold exactly three chunks to fill the table.
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk gets this extra XOR with 0x4b.
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key that repeats every seven positions.
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 57
                    1 -> 112
                    2 -> 66
                    3 -> 82
                    4 -> 94
                    5 -> 16
                    else -> 75
                }
                // For example, position 3 uses mask 82, so with seed 111 the char is XORed with
                // 61.
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke() {
        statisticsManager.event(Counters.UI.LeftoverIDEDirectories, EventAction.Delete + EventGenerator.Mouse + EventData(strings[1] to true))
        Logger.info(strings[2] + leftoverIDEDirectoryInfos.joinToString(strings[0]) { it.directory.absolutePath })
        // launch returns at once, so the flag below is cleared without waiting for the removal to
        // finish.
        diskUsageManager.launch {
            diskUsageManager.removeLeftoverIDEDirs(leftoverIDEDirectoryInfos)
        }
        confirmDeleteAllState.value = false
    }
}
