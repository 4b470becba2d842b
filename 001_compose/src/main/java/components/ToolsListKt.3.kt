package components

import androidx.compose.foundation.BoxWithTooltip
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.ToolUninstallInfo
import compose.components.decorations.rememberResettableState
import compose.jewel.HotkeyEffect
import compose.navigation.UpdateSelectedTool
import unnamed.APP_HORIZONTAL_PADDING

// Encoded string table, decoded once on first use.
internal object InstalledToolStrings {
    val strings = decodeAll()

    private fun decodeAll(): Array<String> {
        val results = Array(7) { "" }
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = '\n'.code
        var index = -1
        var key = 56
        var secondBlock = false
        while (true) {
            index++
            val chunk = data.substring(index, index + chunkLength)
            results[count++] = decode(key, prepare(chunk))
            index += chunkLength
            if (index < length) {
                // Each chunk is prefixed by its length.
                chunkLength = data[index].code
                continue
            }
            if (secondBlock) {
                break
            }
            data = ""
            length = data.length
            chunkLength = '2'.code
            index = -1
            key = 31
            secondBlock = true
        }
        return results
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x24).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 57
                1 -> 87
                2 -> 21
                3 -> 114
                4 -> 63
                5 -> 39
                else -> {
                    36
                }
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

@Composable
fun InstalledTool(
    entry: ApplicationManagerModelLocalEntryModel,
    draggable: Boolean,
    selected: Boolean,
    available: Boolean,
    opening: Boolean,
    onClick: (() -> Unit)?,
    onUninstalling: (ToolUninstallInfo) -> Unit
) {
    val manager = LocalApplicationManager.current
    val i18n = LocalI18n.current

    rememberResettableState(false, 3000L)
    val progress = entry.progress
    val defaultUpdate = entry.defaultUpdate
    val settings: ChannelSettings? = entry.settings
    val name = settings?.customName.ifNullOrEmpty(entry.feedItem.name)
    Tool(
        contentDescription = name,
        icon = entry.feedItem.iconUrl,
        subTitle = translateVendor(entry.feedItem.vendor),
        isSelected = selected,
        isSelectMode = draggable,
        onSelected = onClick,
        centralComposable = {
            ToolDescription(entry, opening)
        },
        rightCornerComposable = {
            Row(
                modifier = Modifier.padding(end = APP_HORIZONTAL_PADDING),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (defaultUpdate != null && progress == null) {
                    // Starts the update; the hotkey is only bound while the tool is selected.
                    val updateApplication: () -> Unit = { manager.update(entry) }
                    if (selected) {
                        HotkeyEffect(UpdateSelectedTool, updateApplication)
                    }
                    val version = defaultUpdate.feedItem.version
                    val build = defaultUpdate.feedItem.build
                    val versionText = "$version${InstalledToolStrings.strings[4]}$build${""}"
                    BoxWithTooltip(
                        tooltip = {
                            if (selected) {
                                TooltipText("$versionText, ${UpdateSelectedTool.getHotkey()}")
                            } else {
                                TooltipText(versionText)
                            }
                        }
                    ) {
                        TextButton(
                            text = i18n.tr("updateCurrentApplication"),
                            onClick = updateApplication
                        )
                    }
                }

                InstalledToolMenu(entry, available, onUninstalling)
            }
        }
    )
}
