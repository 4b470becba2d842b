/*
 * Renders a link button whose label is a translated template with two named placeholders. One
 * placeholder is filled from a table entry, and the other from the available version in
 * selfUpdates, which becomes an empty string when that version is null. Clicking the button runs
 * the supplied onClick. The companion builds the string table once from two encoded sequences,
 * each decoded with its own first length and seed.
 */
package views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.i18n.tra
import compose.components.LinkButton
import org.xnap.commons.i18n.I18n

internal class MainUpdateLinkButton(
    private val i18n: I18n,
    private val selfUpdates: UpdateInfo,
    private val onClick: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        LinkButton(
            i18n.tra(
                texts[0],
                texts[1] to texts[3],
                texts[2] to selfUpdates.availableVersion.orEmpty(),
            ),
            onClick,
        )
    }

    companion object {

        // Encoded string table built from two length-prefixed chunk sequences.
        private val texts: Array<String> = Array(4) { "" }.also { table ->
            val next = decodeChunks("", 33, 29, table, 0)
            decodeChunks("", 7, 68, table, next)
        }

        private fun decodeChunks(encoded: String, firstLength: Int, seed: Int, target: Array<String>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var position = 0
            while (true) {
                target[count++] = decode(seed, prepare(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= encoded.length) return count
                chunkLength = encoded[position].code
                position++
            }
        }

        private fun prepare(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        /**
         * Decoded strings are interned, so equal texts share one instance.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 2
                    1 -> 104
                    2 -> 29
                    3 -> 57
                    4 -> 85
                    5 -> 28
                    else -> 70
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
