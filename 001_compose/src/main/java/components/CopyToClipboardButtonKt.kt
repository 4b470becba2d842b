/*
 * Builds clipboard-copy UI. CopyToClipboard wraps any content in a tooltip area and gives that
 * content a scope whose copy call sends text to the platform integration read from composition
 * locals. CopyToClipboardButton puts an icon button inside that scope, and the button copies on
 * click. The string overload wraps its fixed text as a provider. The tooltip text is a table entry
 * that is decoded once, when the file's top-level values are initialized.
 */
package components

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import compose.jewel.TooltipArea
import jewel.IconButton
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.copy

/** What the content of [CopyToClipboard] can do: put a text on the clipboard. */
interface CopyToClipboardScope {
    fun copy(value: String)
}

@Composable
fun CopyToClipboard(
    content: @Composable CopyToClipboardScope.() -> Unit
) {
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current
    // The scope object is remembered, so one instance survives recompositions; it keeps the
    // osIntegration that was read at first composition.
    val contentScope = remember {
        object : CopyToClipboardScope {
            override fun copy(value: String) {
                osIntegration.setToClipboard(value)
            }
        }
    }
    // The tooltip text is entry 8 of the decoded table, passed through the translation lookup.
    TooltipArea(tooltip = i18n.tr(copyStrings[8])) {
        contentScope.content()
    }
}

val COPY_BUTTON_SIZE: Dp = 2.25.unit

@Composable
fun CopyToClipboardButton(
    contentDescription: String,
    imageSize: Dp = 2.unit,
    size: Dp = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    textProvider: () -> String
) {
    CopyToClipboard {
        IconButton(
            Icon.copy,
            size = imageSize,
            buttonSize = size,
            contentDescription = contentDescription,
            onClick = { copy(textProvider()) },
            modifier = Modifier.pointerHoverIcon(icon = PointerIcon.Hand),
            tint = tint
        )
    }
}

@Composable
fun CopyToClipboardButton(
    textToCopy: String,
    contentDescription: String,
    imageSize: Dp = 2.unit,
    size: Dp = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
) = CopyToClipboardButton(
    contentDescription,
    imageSize,
    size,
    tint,
    remember(textToCopy) { { textToCopy } })

/**
 * Filled eagerly once, when the file's top-level values are initialized.
 */
private val copyStrings: Array<String?> = decodeStrings()

// Decodes the packed string table: two blocks, each a run of length-prefixed segments.
private fun decodeStrings(): Array<String?> {
    val result = arrayOfNulls<String>(14)
    var count = 0
    // Each decoded segment fills the next result slot; after a segment, the next char of data
    // gives the length of the following segment.
    fun decodeBlock(data: String, firstLength: Int, key: Int) {
        var length = firstLength
        var offset = 0
        while (true) {
            result[count++] = decodeChars(key, prepareChars(data.substring(offset, offset + length)))
            offset += length
            if (offset >= data.length) return
            length = data[offset].code
            offset++
        }
    }
    decodeBlock("", '\u001c'.code, 66)
    decodeBlock("", '\n'.code, 28)
    return result
}

private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3a).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask repeats every 7 character positions and is combined with the block key by xor.
        val mask = when (index % 7) {
            0 -> 102
            1 -> 3
            2 -> 103
            3 -> 103
            4 -> 126
            5 -> 19
            else -> 58
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interned, so equal decoded strings share one instance.
    return String(chars).intern()
}
