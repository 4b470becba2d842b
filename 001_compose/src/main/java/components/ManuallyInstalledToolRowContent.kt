/*
 * Shows one localized line of text inside a tool row, drawn in the theme's onError colour. The
 * message key is decoded once, when ManuallyInstalledToolTexts is first used, and is passed
 * through I18n.tr on each composition.
 */
package components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import org.xnap.commons.i18n.I18n

private object ManuallyInstalledToolTexts {
    // The table is stored as length-prefixed chunks, each XOR-encoded with a rotating key.
    @JvmField
    val stringTable = run {
        val encoded = ""
        val result = Array<String>(2) { "" }
        var index = 0
        val end = encoded.length
        var seed = 10
        var i = -1
        while (true) {
            i++
            val obfuscated = run {
                val chars = encoded.substring(i, i + seed).toCharArray()
                // A one-character chunk gets an extra XOR with 94, and every character is XORed
                // with 70 and with a key that repeats every seven positions.
                if (chars.size < 2) {
                    chars[0] = chars[0].code.xor(94).toChar()
                }
                val result = StringBuilder()
                for ((position, char) in chars.withIndex()) {
                    result.append(
                        when (position % 7) {
                            0 -> 'd'.code
                            1 -> 27
                            2 -> 7
                            3 -> '@'.code
                            4 -> 23
                            5 -> 18
                            else -> 94
                        }.xor(70 xor char.code).toChar()
                    )
                }
                result.toString().intern()
            }
            result[index++] = obfuscated
            i += seed
            if (i >= end) {
                break
            }
            seed = encoded[i].code
        }
        result
    }
}

/**
 * Holds only the I18n instance; it is called with the row's scope and emits its text into that
 * row.
 */
class ManuallyInstalledToolRowContent(
    private val i18n: I18n
) {
    @Composable
    operator fun invoke(toolRowScope: RowScope) {
        with(toolRowScope) {
            // The override covers only the Text below, so that text takes onError rather than the
            // surrounding content colour.
            CompositionLocalProvider(
                LocalContentColor provides MaterialTheme.colors.onError
            ) {
                Text(
                    text = i18n.tr(ManuallyInstalledToolTexts.stringTable[0])
                )
            }
        }
    }
}
