/*
 * Renders a button in its loading state with an empty click handler, labelled with the second
 * entry of buttonTexts, after calling XmlUtilExa. The entries are unpacked once at object load:
 * the block is cut into pieces and each goes through toXorChars, then xorDecode with key 116.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import jewel.Button

internal object ComposableSingletonsKitchenSinkKt23 {
    // The block holds length-prefixed pieces; each piece is decoded on its own.
    private val buttonTexts = run {
        val block = ""
        val t = ArrayList<String>(2)
        var (start, size) = 0 to block.length
        var (_, remain) = start to 11
        var last = -1
        do {
            last++
            val a = xorDecode(116, toXorChars(block.substring(last..<last + remain)))
            t.add(a)
            last += remain
            if (last < size) remain = block[last].code
            else break
        } while (true)
        return@run t.toTypedArray()
    }

    @Composable
    operator fun invoke(scope: RowScope) {
        XmlUtilExa()
        Button(
            content = buttonTexts[1],
            onClick = {},
            isLoading = true,
        )
    }

    private fun toXorChars(s: String): CharArray {
        val a = s.toCharArray()
        if (a.size < 2) a[0] = (a[0].code xor 0x37).toChar()
        return a
    }


    // Each char is xored with the key and a mask that repeats every 7 positions.
    private fun xorDecode(k: Int, a: CharArray): String {
        a.forEachIndexed { i, c ->
            val mask = when (i % 7) {
                0 -> 4
                1 -> 17
                2 -> 66
                3 -> 10
                4 -> 1
                5 -> 12
                else -> 55
            }
            // Key and mask are merged before the char is touched; at position 6, 116 xor 55 gives
            // 67, and because xor undoes itself, applying the same value twice restores the char.
            a[i] = (c.code xor (k xor mask)).toChar()
        }
        return String(a).intern()
    }
}
