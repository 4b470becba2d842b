/*
 * Wraps the update link button in a box bound to the updateToolbox hotkey, with a translated hint
 * built from one template and one named placeholder. The same onClick serves both the hotkey box
 * and the nested link button, and selfUpdates is passed to the button unchanged. The strings come
 * from a companion table decoded once from length-prefixed chunks.
 */
package views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.i18n.tra
import compose.jewel.BoxWithHotkey
import compose.navigation.updateToolbox
import org.xnap.commons.i18n.I18n

internal class MainUpdateShortcut(
    private val i18n: I18n,
    private val onClick: () -> Unit,
    private val selfUpdates: UpdateInfo,
) {

    @Composable
    operator fun invoke() {
        BoxWithHotkey(
            updateToolbox,
            i18n.tra(
                texts[2],
                texts[1] to texts[0],
            ),
            onClick,
        ) {
            // A new MainUpdateLinkButton is constructed each time this content composes, and it is
            // invoked at once.
            MainUpdateLinkButton(i18n, selfUpdates, onClick)()
        }
    }

    companion object {

        // Encoded string table, split into length-prefixed chunks.
        private val texts: Array<String> = Array(3) { "" }.also { table ->
            decodeChunks("", 11, 29, table, 0)
        }

        private fun decodeChunks(encoded: String, firstLength: Int, seed: Int, target: Array<String>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var position = 0
            // Each slice must end within the encoded text, because substring throws otherwise. The
            // loop ends once position reaches or passes the end of the text.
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
                chars[0] = (chars[0].code xor 0x59).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 62
                    1 -> 60
                    2 -> 94
                    3 -> 91
                    4 -> 33
                    5 -> 8
                    else -> 89
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
