/*
 * Marks one leftover application as the target awaiting delete confirmation. Invoking it logs a
 * debug line made of a decoded prefix plus the application's display name. It then writes the
 * application into the shared nullable state, replacing any earlier selection. The prefix is
 * decoded once, when the companion initializes.
 */
package compose.views

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo

import org.tinylog.kotlin.Logger

internal class SelectApplicationAction(
    private val application: LeftoverIDEDirectoryInfo.Companion.Application,
    private val confirmDeleteState: MutableState<LeftoverIDEDirectoryInfo.Companion.Application?>
) : () -> Unit {

    companion object {
        private val messagePrefix: String = decode(102, toMaskedChars(""))

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-character input gets this extra XOR with 0x3f.
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key that repeats every seven positions.
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 80
                    1 -> 113
                    2 -> 76
                    3 -> 37
                    4 -> 103
                    5 -> 76
                    else -> 63
                }
                // For example, position 0 uses mask 80, so with seed 102 such a char is XORed with
                // 54.
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke() {
        Logger.debug(messagePrefix + application.displayName)
        confirmDeleteState.value = application
    }
}
