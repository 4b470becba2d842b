/*
 * Closes the delete-all confirmation without acting. Invoking it logs a fixed debug message and
 * sets the shared confirmation flag to false. The message is built once, when the companion
 * initializes, by XOR-transforming a literal.
 */
package compose.views

import androidx.compose.runtime.MutableState

import org.tinylog.kotlin.Logger

internal class ConfirmDismissAction(private val confirmDeleteAllState: MutableState<Boolean>) : () -> Unit {

    companion object {
        private val message: String = decode(79, toMaskedChars(""))

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-character input gets this extra XOR with 0x67; longer arrays reach
                // decode unchanged.
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key that repeats every seven positions.
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 21
                    1 -> 32
                    2 -> 58
                    3 -> 99
                    4 -> 27
                    5 -> 63
                    else -> 103
                }
                // Each char is XORed with seed xor mask; for example, position 8 uses mask 32, so
                // with seed 79 the char is XORed with 111.
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke() {
        Logger.debug(message)
        confirmDeleteAllState.value = false
    }
}
