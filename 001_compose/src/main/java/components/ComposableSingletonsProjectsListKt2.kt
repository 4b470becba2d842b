/*
 * Draws a download icon with a translated label, at sizes 2.unit and 3.unit. The label's key is
 * restored once, in the field initialiser, by prepare and then decode, so invoke only reads the
 * finished string each time it runs.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import com.jetbrains.toolbox.i18n.i18n
import jewel.Icon
import jewel.icons.Icon
import jewel.icons.icon.download
import jewel.unit

internal object ComposableSingletonsProjectsListKt2 {
    private val label = decode(109, prepare(""))

    @Composable
    operator fun invoke() {
        // Read before drawing so that its result decides the skip below.
        val screens = toolScreens()
        Icon(
            Icon.download,
            i18n.tr(label),
            2.unit,
            3.unit
        )
        // A non-null screen list ends the group right after drawing.
        if (screens != null) {
            currentComposer.skipToGroupEnd()
        }
    }

    // Strings are kept XOR-encoded and restored when the object is initialised.
    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6e).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The key cycles through seven values by position, so index 9 uses the same key as
            // index 2. Each char is XORed with that key combined with seed.
            val key = when (index % 7) {
                0 -> 38
                1 -> 105
                2 -> 60
                3 -> 36
                4 -> 91
                5 -> 52
                else -> 110
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
