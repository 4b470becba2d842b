package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import com.jetbrains.toolbox.i18n.i18n
import compose.jewel.TooltipArea

internal object ComposableSingletonsProjectsListKt3 {
    private val labelAndMessageKeys: Array<String?> = run {
        // Encoded strings are packed into one; each one after the first is preceded by its length.
        val packed = ""
        val keys = arrayOfNulls<String>(2)
        var count = 0
        val total = packed.length
        var length = 5
        var start = -1
        while (true) {
            start++
            keys[count++] = decode(38, prepare(packed.substring(start, start + length)))
            start += length
            if (start >= total) {
                break
            }
            length = packed[start].code
        }
        keys
    }

    @Composable
    operator fun invoke() {
        val screens = toolScreens()
        val label = i18n.tr(labelAndMessageKeys[0])
        TooltipArea(label) { ComposableSingletonsProjectsListKt2() }
        // A non-null screen list ends the group right after drawing.
        if (screens != null) {
            currentComposer.skipToGroupEnd()
        }
    }

    // Strings are kept XOR-encoded and restored when the object is initialised.
    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x36).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 28
                1 -> 1
                2 -> 9
                3 -> 28
                4 -> 92
                5 -> 15
                else -> 54
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
