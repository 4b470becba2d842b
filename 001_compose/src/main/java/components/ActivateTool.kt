/*
 * Asks the application manager to activate an entry's application on its channel, with an optional
 * custom open item looked up by the first entry of a string table. That table is built once when
 * the file loads, by splitting a length-prefixed string into chunks and XOR-transforming each
 * chunk.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ToolOpenItem

suspend fun activateTool(
    manager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel
) {
    val applicationType = entry.feedItem.applicationType
    val channelId = entry.channelId
    // A missing key gives null, so activateApplication then receives null as the feed item.
    val item: ToolOpenItem? = entry.customItems[messages[0]]
    manager.activateApplication(applicationType, channelId, item?.feedItem)
}

private val messages: Array<String?> = initMessages()

// Unpacks the length-prefixed, encoded string table.
private fun initMessages(): Array<String?> {
val ss = arrayOfNulls<String>(2)
var i = 0
val s = ""
val length = "".length
var c = '\u0012'
var i1 = -1
while (true) {
i1++
val s1 = decodeString(3, toXorChars(s.substring(i1, i1 + c.code)))
ss[i++] = s1
i1 += c.code
if (i1 >= length) break
c = s[i1]
}
return ss
}

private fun toXorChars(s: String): CharArray {
val cs = s.toCharArray()
if (cs.size < 2) {
cs[0] = (cs[0].code xor 91).toChar()
}
return cs
}

private fun decodeString(i: Int, cs: CharArray): String {
val length = cs.size
for (i2 in 0..<length) {
val c = cs[i2]
val i7 = when (i2 % 7) {
0 -> 21
1 -> 104
2 -> 67
3 -> 31
4 -> 60
5 -> 104
else -> 91
}
// Each character is XORed with i xor a seven-step key; at position 0 with i = 3, that is 3 xor 21
// = 22.
cs[i2] = (c.code xor (i xor i7)).toChar()
}
return java.lang.String(cs).intern()
}
