package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import compose.components.MoreIcon
import compose.components.NewIndicator

/**
 * Holds four composable lambdas: three draw MoreIcon with a name decoded when the object is
 * initialised, and one draws NewIndicator, which needs no name. Every lambda reads toolScreens
 * first, draws, then ends its group early when that result is non-null. Each name has its own
 * prepare and decode pair with separate constants, but all follow the same steps: a one-character
 * input gets an extra XOR, then every char is XORed with seed combined with a key chosen by index
 * modulo 7.
 */
object ComposableSingletonsToolsListKt {
    internal val lambda_1: @Composable () -> Unit = {
        val screens = toolScreens()
        MoreIcon(iconName1)
        // A non-null screen list ends the group right after drawing.
        if (screens != null) {
            currentComposer.skipToGroupEnd()
        }
    }
    /**
     * This is declared after lambda_1 but is still set in time. The lambda reads it only when
     * invoked, and object initialisation finishes before anyone can invoke it.
     */
    private val iconName1 = decodeIconName1(125, prepareIconName1(""))

    internal val lambda_2: @Composable () -> Unit = {
        val screens = toolScreens()
        MoreIcon(iconName2)
        if (screens != null) {
            currentComposer.skipToGroupEnd()
        }
    }
    private val iconName2 = decodeIconName2(74, prepareIconName2(""))

    /**
     * Unlike the other lambdas, this one uses no decoded name, so it has no field and no prepare
     * and decode pair.
     */
    internal val lambda_3: @Composable () -> Unit = {
        val screens = toolScreens()
        NewIndicator()
        if (screens != null) {
            currentComposer.skipToGroupEnd()
        }
    }

    internal val lambda_4: @Composable () -> Unit = {
        val screens = toolScreens()
        MoreIcon(iconName4)
        if (screens != null) {
            currentComposer.skipToGroupEnd()
        }
    }
    private val iconName4 = decodeIconName4(117, prepareIconName4(""))

    // Icon names are kept XOR-encoded and restored when the object is initialised.
    private fun prepareIconName1(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x12).toChar()
        }
        return chars
    }

    private fun decodeIconName1(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // A key from this seven-entry cycle is combined with seed. Index 7 reuses the entry
            // for index 0.
            val key = when (index % 7) {
                0 -> 8
                1 -> 92
                2 -> 112
                3 -> 15
                4 -> 25
                5 -> 64
                else -> 18
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }

    private fun prepareIconName2(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4c).toChar()
        }
        return chars
    }

    private fun decodeIconName2(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 47
                1 -> 38
                2 -> 61
                3 -> 90
                4 -> 1
                5 -> 10
                else -> 76
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }

    private fun prepareIconName4(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x28).toChar()
        }
        return chars
    }

    /**
     * Same steps as decodeIconName1 with its own key cycle. The result is stored in iconName4.
     */
    private fun decodeIconName4(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 20
                1 -> 91
                2 -> 55
                3 -> 90
                4 -> 108
                5 -> 115
                else -> 40
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
