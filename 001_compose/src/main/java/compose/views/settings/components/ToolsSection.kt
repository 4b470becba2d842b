/*
 * Renders the collapsible "tools" settings section: the settings and disk-usage flows are
 * collected as Compose state, so every change recomposes the toggles, install-location picker and
 * banners below. Each control writes back through the settings manager, the application manager or
 * the disk-usage object rather than holding local state. Its user-facing texts come from two
 * private objects whose arrays are filled by decodeStrings, which splits length-prefixed chunks
 * and passes each through prepareChunk and decodeChunk. A nested FadeInOut shows the shell-script
 * restrictions and scrolls them into view through a shared BringIntoViewRequester.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import kotlinx.coroutines.launch
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager

import compose.components.decorations.FadeInOut
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.PathInput
import compose.views.settings.relocateOnInit

import navigation.LocalNavigator

@Composable
fun ToolsSection(
    expanded: Boolean = false,
    revealOnInit: Boolean = false,
    onClick: () -> Unit,
) {
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val applicationDiskUsage = LocalDiskUsage.current
    val i18n = LocalI18n.current

    // Kept as a State rather than delegated, so each nested lambda reads diskUsage.value at the
    // point where it draws.
    val diskUsage = applicationDiskUsage.diskUsage.collectAsState()
    // Delegated, so every settings.* read in this body sees the latest emitted settings object.
    val settings by settingsManager.settings.collectAsState()
    // brings the shell scripts' restrictions into view when they show
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // Only a change to visible scrolls; hiding does nothing. bringIntoView suspends, so it runs in
    // the remembered composition scope.
    fun reveal(visible: Boolean) { if (visible) scope.launch { bringIntoViewRequester.bringIntoView() } }

    CollapsibleSection(
        title = i18n.tr(ToolsSectionText.strings[3]),
        expanded = expanded,
        modifier = if (revealOnInit) Modifier.relocateOnInit() else Modifier,
        onClick = onClick,
    ) {
        // Read inside the section's content lambda, so it is resolved only when that content is
        // composed.
        val appManager = LocalApplicationManager.current
        BooleanPreference(
            i18n.tr(ToolsSectionContentText.strings[9]),
            settings.tools.updateAllAutomatically,
            onChange = settingsManager::setUpdateEverythingAutomatically,
        )

        // A null and an empty install_location both fall back to this path; for example, ""
        // resolves to appLocalDataLocation, not to an empty field.
        val appLocalDataLocation = StandardPaths.appLocalDataLocation
        val location = settings.install_location
            ?.ifEmpty { appLocalDataLocation } ?: appLocalDataLocation

        PathInput(
            label = i18n.tr(ToolsSectionContentText.strings[5]),
            path = location,
            onValueChange = { appManager.launch { appManager.updateToolsInstallLocation(it) } },
            help = i18n.tr(ToolsSectionContentText.strings[15]),
            onOpen = { appManager.openInFileManager(it) },
            defaultPath = appLocalDataLocation,
            chooseFolder = true,
        )

        // The toggle is on only when channelHistory exceeds 1: a value of 1 shows it off, 2 shows
        // it on. Its help text cross-fades whenever the download-cache byte count changes.
        BooleanPreference(
            label = i18n.tr(ToolsSectionContentText.strings[12]),
            value = settings.channelHistory > 1,
            onChange = settingsManager::setChannelHistoryEnabled,
            help = {
                AnimatedContent(
                    targetState = diskUsage.value.downloadCacheBytes,
                    content = {
                        SimpleText(prettyByteSize(it, i18n))
                    },
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                )
            },
        )

        // The Dock-restart option is composed only on macOS.
        if (OS.isMac()) {
            BooleanPreference(
                label = i18n.tr(ToolsSectionContentText.strings[1]),
                value = settings.tools.restartDockWhenUpdated,
                onChange = settingsManager::setRestartDock,
                help = i18n.tr(ToolsSectionContentText.strings[3])
            )
        }

        BooleanPreference(
            i18n.tr(ToolsSectionContentText.strings[0]),
            settings.shellScripts.enabled,
            onChange = settingsManager::setShellScriptsEnabled,
        )

        // Visibility follows shellScripts.enabled. The requester is attached to the whole Column,
        // so reveal scrolls the spacer and banner together.
        FadeInOut(
            visible = settings.shellScripts.enabled,
            onVisibilityChanged = { reveal(it) },
            content = {
                Column(Modifier.bringIntoViewRequester(bringIntoViewRequester)) {
                    Space(vertical = 8.dp)
                    // The banner appears only when restrictionsInfo is non-null; error picks the
                    // ERROR style, otherwise WARNING.
                    settings.shellScripts.restrictionsInfo?.let {
                        Banner(icon = if (it.error) BannerType.ERROR else BannerType.WARNING, text = it.message)
                        Space(vertical = 8.dp)
                    }
                }
            }
        )

        val direction = LocalLayoutDirection.current

        // Shown while any leftover directory remains; the banner lists them joined by ", ".
        FadeInOut(
            visible = diskUsage.value.leftoverIDEDirectoryInfo.isNotEmpty(),
            content = {
                val leftoverDirectories = diskUsage.value.leftoverIDEDirectoryInfo
                Column {
                    Space(vertical = 8.dp)
                    Banner(
                        i18n.tr("Toolbox App couldn't move all settings to a new location.") + " " +
                                leftoverDirectories.joinToString(", ")
                    )
                    BadgeReportIssue(navigator)
                }
            }
        )

        // The cache row exists only while downloadCacheBytes is above 0; its delete button calls
        // clearDownloadCache directly.
        FadeInOut(
            visible = diskUsage.value.downloadCacheBytes > 0,
            content = {
                Column {
                    Space(vertical = 8.dp)
                    PathInput(
                        label = i18n.tr("Download cache"),
                        path = diskUsage.value.downloadCache,
                        icon = {
                            SimpleText(prettyByteSize(diskUsage.value.downloadCacheBytes, i18n))
                            Space(horizontal = 4.dp)
                            IconButton(
                                icon = Assets.Icons.Default.DeleteForever,
                                tooltip = i18n.tr("Clear download cache"),
                                onClick = applicationDiskUsage::clearDownloadCache,
                            )
                        },
                        placeholder = "",
                        help = null,
                    )
                }
            }
        )
    }
}

// Texts are stored XOR-encoded in length-prefixed chunks and decoded once on first use.
private object ToolsSectionText {
    /**
     * Holds 6 slots filled from two segments, sharing one 7-entry table and short-chunk mask.
     */
    val strings: Array<String?> = decodeStrings(
        6,
        listOf(Triple("", '\u0007', 51), Triple("", '\u001c', 63)),
        intArrayOf(51, 24, 33, 81, 117, 61, 43),
        0x2b,
    )
}

private object ToolsSectionContentText {
    val strings: Array<String?> = decodeStrings(
        16,
        listOf(Triple("", '\u0016', 99), Triple("", '\r', 107)),
        intArrayOf(44, 94, 109, 11, 41, 91, 91),
        0x5b,
    )
}

/**
 * Produces count strings, filling slots in order across all segments; a slot no chunk reaches
 * stays null.
 */
private fun decodeStrings(
    count: Int,
    segments: List<Triple<String, Char, Int>>,
    xorTable: IntArray,
    shortMask: Int,
): Array<String?> {
    val result = arrayOfNulls<String>(count)
    var index = 0
    // For each segment, the Char gives the first chunk's length and the Int is the key applied to
    // every chunk of that segment.
    for ((data, firstLength, key) in segments) {
        var chunkLength = firstLength.code
        var offset = 0
        while (true) {
            // index continues across segments, so the second segment's first string follows the
            // first segment's last.
            result[index++] = decodeChunk(key, prepareChunk(data.substring(offset, offset + chunkLength), shortMask), xorTable)
            offset += chunkLength
            // When offset reaches the end of data, the segment is finished; otherwise one length
            // character is read and skipped before the next chunk.
            if (offset >= data.length) break
            // the next chunk's length is stored in the character before it
            chunkLength = data[offset].code
            offset++
        }
    }
    return result
}

/**
 * Returns the chunk's characters as a fresh array that decodeChunk then changes in place.
 */
private fun prepareChunk(chunk: String, shortMask: Int): CharArray {
    val chars = chunk.toCharArray()
    // Only one-character chunks are first XORed with shortMask; longer chunks pass through
    // unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor shortMask).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, chars: CharArray, xorTable: IntArray): String {
    for (i in chars.indices) {
        // Each character is XORed with the key combined with a table entry chosen by position
        // modulo 7; for example, position 8 uses xorTable[1].
        chars[i] = (chars[i].code xor (key xor xorTable[i % 7])).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}
