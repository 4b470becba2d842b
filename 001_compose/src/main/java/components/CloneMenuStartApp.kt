/*
 * Launches the tool chosen for cloning, on its channel, with one argument: the project's SSH URL
 * wrapped between two entries of a string table. The table is unpacked once, on first read, by the
 * segment loop below with the file's own xorChars and decryptString.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.manager.space.SpaceProjectEntry

// Unpacks the length-prefixed, XOR-obfuscated string table.
private val cloneStrings: Array<String> = run {
    val packed = ""
    val strings = arrayOfNulls<String>(3)
    var count = 0
    var partLength = 34
    var start = -1
    // Each pass decodes partLength chars after the current length char into the next slot, then
    // reads the following char's code as the next segment's length.
    while (true) {
        start++
        strings[count++] = decryptString(64, xorChars(packed.substring(start, start + partLength)))
        start += partLength
        if (start >= packed.length) break
        partLength = packed[start].code
    }
    @Suppress("UNCHECKED_CAST")
    strings as Array<String>
}

suspend fun cloneStartApp(
    manager: ApplicationManager,
    item: ToolEntryForCloning,
    entry: SpaceProjectEntry
) {
    // Only the SSH URL varies between launches; the fixed text around it comes from table slots 1
    // and 0, in that order.
    manager.startApplication(
        item.applicationIdAndChannel.applicationId,
        item.applicationIdAndChannel.channelId,
        listOf(
            "${cloneStrings[1]}${entry.sshUrl}${cloneStrings[0]}"
        )
    )
}

private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-character segments get this extra XOR; longer segments go to decryptString
    // unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x68).toChar()
    }
    return chars
}

private fun decryptString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 50
            1 -> 76
            2 -> 74
            3 -> 6
            4 -> 35
            5 -> 75
            else -> 104
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
