/*
 * Shows a loader inside an animated visibility scope. Its label is the translation of one entry
 * from a string table that the companion decodes once, when it is first loaded. decodeChunks
 * slices the encoded text into pieces, sends each through prepare and then decode, and stores the
 * results in order in the table.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import compose.components.Loader
import org.xnap.commons.i18n.I18n

internal class MainAnimatedLoaderA(private val i18n: I18n) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Loader(i18n.tr(texts[2]))
    }

    companion object {

        // Encoded string table, split into length-prefixed chunks.
        private val texts: Array<String> = Array(3) { "" }.also { table ->
            decodeChunks("", 15, 103, table, 0)
        }

        /**
         * Writes entries into target starting at index start, and returns the index just after the
         * last entry written. The first chunk is firstLength chars long. The length of each later
         * chunk is the char code of the single char that comes just before it.
         */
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
            // A chunk of a single char gets one extra XOR here before the per-position XOR in
            // decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 62
                    1 -> 12
                    2 -> 73
                    3 -> 62
                    4 -> 43
                    5 -> 40
                    else -> 109
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
