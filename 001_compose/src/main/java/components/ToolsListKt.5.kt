package components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localStatisticsManager
import compose.components.Link
import compose.components.MoreIcon
import compose.components.MoreIconHoverIndication
import compose.components.ToolUninstallInfo
import compose.components.decorations.SecondaryText
import compose.components.decorations.rememberResettableState
import jewel.Dropdown
import jewel.DropdownItem
import unnamed.APP_HORIZONTAL_PADDING

@Composable
fun OnlineTool(entry: ApplicationManagerModelLocalEntryModel,
               onUninstalling: (ToolUninstallInfo) -> Unit,
               onLaunch: () -> Unit) {
    val i18n = localI18n.current
    val statisticsManager = localStatisticsManager.current
    // Falls back to false three seconds after the tool was launched
    var openingState by rememberResettableState(false, 3000L)

    Tool(
        title = entry.feedItem.name,
        vendor = entry.feedItem.vendor.translateVendor(),
        image = entry.feedItem.iconUrl,
        onOpen = {
            openingState = true
            onLaunch()
        },
        content = {
            if (openingState) {
                SecondaryText(i18n.tr(OnlineToolContent.strings[3]))
            } else {
                Link(
                    i18n.tr(OnlineToolContent.strings[1]),
                    url = entry.feedItem.homeUrl,
                    style = MaterialTheme.typography.body2
                )
            }
        }
    ) {
        Row(
            Modifier.padding(end = APP_HORIZONTAL_PADDING),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Dropdown(
                listOf(DropdownItem(OnlineToolActions.strings[3]) {
                    Text(i18n.tr(OnlineToolActions.strings[3]))
                }),
                {
                    statisticsManager.run {
                    }
                    onUninstalling(ToolUninstallInfo(entry))
                },
                {
                    statisticsManager.run {
                    }
                },
                {
                    statisticsManager.run {
                    }
                },
                indication = MoreIconHoverIndication()
            ) {
                MoreIcon()
            }
        }
    }
}

/**
 * Encoded string table of the tool's second row.
 */
private object OnlineToolContent {
    val strings: Array<String>

    init {
        val table = Array(4) { "" }
        var index = 0
        var data = ""
        var length = data.length
        var chunkLength = 19
        var position = -1
        var key = 33
        var secondPart = false
        while (true) {
            position++
            table[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = data[position].code
                continue
            }
            if (secondPart) {
                break
            }
            data = ""
            length = data.length
            chunkLength = 30
            position = -1
            key = 127
            secondPart = true
        }
        strings = table
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 88
                1 -> 56
                2 -> 71
                3 -> 57
                4 -> 64
                5 -> 57
                else -> 107
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/**
 * Encoded string table of the tool's actions row.
 */
private object OnlineToolActions {
    val strings: Array<String>

    init {
        val table = Array(7) { "" }
        var index = 0
        var data = ""
        var length = data.length
        var chunkLength = 24
        var position = -1
        var key = 120
        var secondPart = false
        while (true) {
            position++
            table[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = data[position].code
                continue
            }
            if (secondPart) {
                break
            }
            data = ""
            length = data.length
            chunkLength = 74
            position = -1
            key = 37
            secondPart = true
        }
        strings = table
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 85
                1 -> 53
                2 -> 13
                3 -> 2
                4 -> 85
                5 -> 83
                else -> 37
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
