/*
 * Draws MoreIcon with a name that is decoded once when the object is initialised. Each invoke
 * reads toolScreens, draws the icon, and may end its composition group early.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import compose.components.MoreIcon

internal object ComposableSingletonsProjectsListKt4 {
    private val iconName: String = decode(105, prepare(""))

    @Composable
    operator fun invoke() {
        val screens = toolScreens()
        MoreIcon(iconName)
        // A non-null screen list ends the group right after drawing.
        if (screens != null) {
            currentComposer.skipToGroupEnd()
        }
    }

    // Strings are kept XOR-encoded and restored when the object is initialised.
    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only a one-character string gets this extra XOR with a fixed value before decode
            // runs over it.
            chars[0] = (chars[0].code xor 0x24).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 75
                1 -> 12
                2 -> 7
                3 -> 93
                4 -> 11
                5 -> 91
                else -> 36
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        // decode changes the array in place, and interning makes equal results share one String
        // instance.
        return String(chars).intern()
    }
}
