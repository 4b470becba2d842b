/*
 * Builds a Compose screen listing leftover IDE directories grouped by application, with
 * single-application and delete-everything confirmation dialogs. All UI text keys come from
 * STRINGS, an array filled once when the file loads: decodeStrings walks two packed segments,
 * toChars adjusts single-character entries, and decode XORs each character back. The composable
 * reads shared MutableState holders: the no-directories flag, the application awaiting
 * confirmation and the delete-all flag. Dialog callbacks and header buttons write these holders,
 * so each recomposition shows or hides the dialogs.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.util.DirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Dialog
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import jewel.Button
import jewel.unit
import kotlinx.coroutines.CoroutineScope
import org.xnap.commons.i18n.I18n
import java.time.Instant

/** Strings used by this screen, unpacked once from their encoded form. */
private val STRINGS: Array<String> = decodeStrings()

/**
 * Fills the array in segment order, so the first segment's entries take the lowest indices and the
 * second segment continues where the first stopped.
 */
private fun decodeStrings(): Array<String> {
    // The array has 33 fixed slots, and the later unchecked cast relies on the two segments
    // together filling every one of them.
    val result = arrayOfNulls<String>(33)
    // The counter is shared across both segments rather than reset per segment.
    var count = 0
    // Two packed segments, each a run of length-prefixed entries with its own key
    for ((packed, firstLength, key) in listOf(Triple("", '\u001c', 61), Triple("", '8', 19))) {
        // Only the first entry's length comes from the triple; every later length is read from the
        // character just before its entry.
        var length = firstLength.code
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first entry
        // and skip the length character on later passes.
        var index = -1
        while (true) {
            index++
            result[count++] = decode(key, toChars(packed.substring(index, index + length)))
            // Example: with length 3, the entry covers 0..2, index becomes 3 and points at the
            // next length character, and the next pass starts reading at 4.
            index += length
            // The loop ends once the index passes the end of the segment, so a segment ending
            // exactly after an entry stops without reading another length.
            if (index >= packed.length) break
            length = packed[index].code
        }
    }
    // The cast assumes no slot is left null.
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Gets the raw characters of one entry for decode to rewrite in place.
 */
private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    // One-character entries get an extra XOR with 0x28 before the positional decode; longer
    // entries are left unchanged here.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x28).toChar()
    }
    return chars
}

/**
 * Reverses each character with the segment key combined with a mask chosen by position, so equal
 * characters at different positions decode differently.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The masks repeat every seven characters; for example, position 8 uses the mask for 8 % 7
        // = 1, which is 45, XORed with the key.
        val mask = when (i % 7) {
            0 -> 123
            1 -> 45
            2 -> 75
            3 -> 90
            4 -> 122
            5 -> 11
            else -> 40
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning returns the canonical pooled instance for each decoded string.
    return String(chars).intern()
}

/**
 * Displays the list of leftover IDE directories grouped by IDE, with delete actions, per-item
 * tooltips, and confirmation dialogs.
 */
@Composable
internal fun LeftoverIDEDirectoriesContent(
    i18n: I18n,
    noDirectoriesVisibleState: MutableState<Boolean>,
    confirmDeleteState: MutableState<LeftoverIDEDirectoryInfo.Companion.Application?>,
    confirmDeleteAllState: MutableState<Boolean>,
    applications: List<LeftoverIDEDirectoryInfo.Companion.Application>,
    groupedDirectoryInfos: Map<LeftoverIDEDirectoryInfo.Companion.Application,
    List<LeftoverIDEDirectoryInfo>>,
    combinedInfos: Map<LeftoverIDEDirectoryInfo.Companion.Application, DirectoryInfo>,
    statisticsManager: StatisticsManager,
    diskUsageManager: ApplicationDiskUsage,
    osIntegrationManager: OSIntegrationManager,
    leftoverIDEDirectoryInfos: List<LeftoverIDEDirectoryInfo>,
    localScope: CoroutineScope,
) {
    // The delegate is only read here; when it is true, the message replaces both dialogs and the
    // list.
    var noDirectoriesVisible by noDirectoriesVisibleState
    if (noDirectoriesVisible) {
        NoDirectoriesMessage()
    } else {
        // Delete (single) confirmation dialog
        var confirmDeleteApp by confirmDeleteState
        // The single-delete dialog appears whenever an application is stored in the confirm state.
        confirmDeleteApp?.let { app ->
            val itemsForConfirm = groupedDirectoryInfos[app] ?: listOf()
            if (itemsForConfirm.isNotEmpty()) {
                // The title uses a plural form chosen by item count; on confirm, only this
                // application's directories are deleted, disk usage is refreshed, and clearing the
                // state closes the dialog.
                Dialog(
                    title = i18n.tra(
                        i18n.trn(STRINGS[32], STRINGS[28], itemsForConfirm.size.toLong()),
                        STRINGS[27] to app.fullName
                    ),
                    text = i18n.tr(STRINGS[4]),
                    onPrimaryAction = {
                        DeleteAllAction(statisticsManager, itemsForConfirm, diskUsageManager, confirmDeleteAllState)()
                        diskUsageManager.refresh()
                        confirmDeleteApp = null
                    },
                    primaryActionText = i18n.tr(STRINGS[30]),
                    secondaryActionText = i18n.tr(STRINGS[23]),
                    onSecondaryAction = { confirmDeleteApp = null }
                )
            }
        }

        // Delete ALL confirmation dialog
        var confirmDeleteAll by confirmDeleteAllState
        // This dialog targets every leftover directory, not a single group, and clears its flag
        // after deleting and refreshing.
        if (confirmDeleteAll) {
            Dialog(
                title = i18n.tr(STRINGS[29]),
                text = i18n.tr(STRINGS[21]),
                onPrimaryAction = {
                    DeleteAllAction(statisticsManager, leftoverIDEDirectoryInfos, diskUsageManager, confirmDeleteAllState)()
                    diskUsageManager.refresh()
                    confirmDeleteAll = false
                },
                primaryActionText = i18n.tr(STRINGS[18]),
                secondaryActionText = i18n.tr(STRINGS[10]),
                onSecondaryAction = ConfirmDismissAction(confirmDeleteAllState)
            )
        }

        // List of groups
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Groups appear in the order of the applications list; an application is skipped if it
            // has no directories or no combined info.
            applications.forEachIndexed { index, application ->
                val items = groupedDirectoryInfos[application]?.takeIf { it.isNotEmpty() } ?: return@forEachIndexed
                // Skipped applications still use an index, so the spacer test below counts them
                // too; if the first application is skipped, the first group shown still gets a
                // spacer.
                val combined = combinedInfos[application] ?: return@forEachIndexed

                // Small spacing between groups
                if (index > 0) Spacer(Modifier.height(2.unit))

                // HEADER: Application name + combined size + "delete" action
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The weight gives the name block all width the button does not use, and
                    // baseline alignment lines its text up with the button.
                    Row(modifier = Modifier.weight(1f).alignByBaseline()) {
                        Column {
                            Text(
                                text = application.fullName,
                                style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)
                            )
                            // Separates the bold name from the size line beneath it.
                            Spacer(Modifier.height(0.75.unit))
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Shows the combined size of all the application's directories,
                                // not of a single one.
                                SecondaryText(
                                    humanFileSize(combined.size, 1),
                                    style = MaterialTheme.typography.body2
                                )
                                // An EPOCH timestamp hides the relative-time text and its spacer,
                                // leaving only the size.
                                if (combined.lastModified != Instant.EPOCH) {
                                    Spacer(Modifier.width(1.unit))
                                    SecondaryText(
                                        i18n.tra(STRINGS[1], STRINGS[25] to unnamed.humanizedRelativeTime(combined.lastModified.toEpochMilli())),
                                        style = MaterialTheme.typography.body2
                                    )
                                }
                            }
                        }
                    }

                    // The click handler receives the confirm-delete state that the single-delete
                    // dialog above reads.
                    Row(modifier = Modifier.padding(start = 0.5.unit).alignByBaseline()) {
                        Button(
                            text = i18n.tr(STRINGS[20]),
                            onClick = SelectApplicationAction(application, confirmDeleteState),
                            small = true
                        )
                    }
                }

                // BODY: list of directories for the IDE, one per line with per-item info tooltip
                items.forEach { info ->
                    Spacer(Modifier.height(0.75.unit))
                    // Each directory gets its own full-width row, separated from the one above by
                    // the spacer.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The tooltip text depends only on the file manager name, so every row
                        // shows the same text.
                        val tooltipText = i18n.tra(
                            STRINGS[9],
                            STRINGS[16] to osIntegrationManager.fileManagerName
                        )
                        // The tooltip wraps the per-directory content, which gets the statistics
                        // manager, coroutine scope and OS integration manager for its own actions.
                        TooltipArea(tooltipText) {
                            TooltipContent(
                                info = info,
                                statisticsManager = statisticsManager,
                                scope = localScope,
                                osIntegrationManager = osIntegrationManager
                            )
                        }
                    }
                }
            }
        }
    }
}
