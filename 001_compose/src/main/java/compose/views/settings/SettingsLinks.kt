/*
 * Shows the settings screen's links: one homepage link and four tool links, each logging an event
 * to the statistics manager when clicked. Their texts come from a seventeen-entry table, which is
 * built once when the file's top-level values initialize, by XOR-ing packed strings with a key and
 * a repeating seven-entry mask. Two event names are decoded separately in the same way.
 */
package compose.views.settings

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.analytics.Counters.UI
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.HomepageLink
import compose.components.ToolLink
import org.xnap.commons.i18n.I18n
import unnamed.REPORT_ISSUE_URL

// Per-position XOR masks of the encoded texts below.
private val LINK_TEXT_MASKS = intArrayOf(69, 86, 127, 83, 51, 34, 1)
private val THIRD_LINK_EVENT_MASKS = intArrayOf(56, 27, 5, 7, 84, 25, 4)
private val REPORT_ISSUE_EVENT_MASKS = intArrayOf(96, 91, 2, 60, 33, 55, 43)

/**
 * Top-level values initialize in declaration order, so this must stay below the mask arrays it
 * reads.
 */
private val linkTexts: Array<String> = decodeLinkTexts()
private val thirdLinkEventName: String = decodeString("", 64, 4, THIRD_LINK_EVENT_MASKS)
private val reportIssueEventName: String = decodeString("", 3, 0x2b, REPORT_ISSUE_EVENT_MASKS)

/**
 * Decodes a single text: one-character texts get an extra XOR with [shortMask],
 * then every character is XOR-ed with [key] and the mask for its position.
 */
private fun decodeString(encoded: String, key: Int, shortMask: Int, masks: IntArray): String {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor shortMask).toChar()
    }
    for (i in chars.indices) {
        // The masks repeat every seven characters, so position 8 uses masks[1].
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
    }
    // Interning makes equal decoded texts share one pooled instance.
    return String(chars).intern()
}

/**
 * Reads the link texts from two packed blocks. Each block starts with a known chunk length;
 * every following chunk is prefixed by a character holding its length.
 */
private fun decodeLinkTexts(): Array<String> {
    // The two blocks must yield exactly 17 chunks. Fewer leaves nulls, and requireNoNulls then
    // throws; more overruns the array.
    val table = arrayOfNulls<String>(17)
    var count = 0
    // The count is kept across blocks, so the second block's texts follow the first block's texts
    // in the table.
    for ((packed, firstLength, key) in listOf(Triple("", 12, 54), Triple("", 13, 9))) {
        var length = firstLength
        var index = 0
        while (true) {
            table[count++] = decodeString(packed.substring(index, index + length), key, 1, LINK_TEXT_MASKS)
            index += length
            if (index >= packed.length) break
            // A chunk's length is the character's code, not a digit, and the index then moves past
            // that character.
            length = packed[index].code
            index++
        }
    }
    return table.requireNoNulls()
}

@Composable
internal fun SettingsLinks(
    i18n: I18n,
    statisticsManager: StatisticsManager,
    openWebsiteEvent: UI,
    openWebsiteData: EventData,
) {
    // The click event reuses the link's first table entry, so change both together.
    HomepageLink(linkTexts[12], linkTexts[8]) {
        statisticsManager.event(openWebsiteEvent, openWebsiteData + EventData.Link(linkTexts[12]))
    }
    ToolLink(ApplicationManagerModelAdditionalLink(
        linkTexts[14],
        i18n.tr(linkTexts[1]),
        linkTexts[10]
    )) {
        statisticsManager.event(openWebsiteEvent, openWebsiteData + EventData.Link(linkTexts[14]))
    }
    ToolLink(ApplicationManagerModelAdditionalLink(
        linkTexts[15],
        i18n.tr(linkTexts[11]),
        linkTexts[5]
    )) {
        statisticsManager.event(openWebsiteEvent, openWebsiteData + EventData.Link(linkTexts[15]))
    }
    ToolLink(ApplicationManagerModelAdditionalLink(
        linkTexts[9],
        i18n.tr(linkTexts[7]),
        linkTexts[4]
    )) {
        // Unlike the two links before it, this link logs its own separately decoded event name.
        statisticsManager.event(openWebsiteEvent, openWebsiteData + EventData.Link(thirdLinkEventName))
    }
    // Its target is the imported REPORT_ISSUE_URL rather than a table entry.
    ToolLink(ApplicationManagerModelAdditionalLink(
        linkTexts[0],
        i18n.tr(linkTexts[13]),
        REPORT_ISSUE_URL
    )) {
        statisticsManager.event(openWebsiteEvent, openWebsiteData + EventData.Link(reportIssueEventName))
    }
}
