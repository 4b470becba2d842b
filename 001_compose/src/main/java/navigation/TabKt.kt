/*
 * Turns a tab's name into its title through the current LocalI18n, and keeps a private string
 * table, rebuilt at load time, whose entries are passed to i18n.tr so gettext extraction sees
 * them.
 */
package navigation

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.i18n.i18n

private val strings: Array<String?> = unpackStrings()

@Composable
fun Tab.getTitle(): String {
    val i18n = LocalI18n.current
    // The tab's name itself is the translation key.
    return i18n.tr(name)
}

private fun __for_gettext() {
    // Lists translatable strings for gettext extraction
    i18n.tr(strings[3])
    i18n.tr(strings[1])
}

// Splits the packed string tables into entries; every entry after the first is preceded by its length
private fun unpackStrings(): Array<String?> {
    val result = arrayOfNulls<String>(5)
    var count = 0
    var packed = ""
    var key = 25
    var chunk = 6
    var pos = 0
    var lastPart = false
    while (true) {
        // Same walk as the navigator's table: the first table starts with a six-char entry, then
        // the second is read under another key starting with an eight-char entry, filling at most
        // five slots.
        result[count++] = decode(key, unmask(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < packed.length) {
            chunk = packed[pos].code
            pos++
        } else if (lastPart) {
            return result
        } else {
            packed = ""
            key = 8
            chunk = 8
            pos = 0
            lastPart = true
        }
    }
}

private fun unmask(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        // Only a one-char string gets this extra XOR before decode.
        cs[0] = (cs[0].code xor 0x2f).toChar()
    }
    return cs
}

// Restores a string stored in obfuscated form
private fun decode(key: Int, cs: CharArray): String {
    for (i in cs.indices) {
        val mask = when (i % 7) {
            0 -> 81
            1 -> 94
            2 -> 10
            3 -> 85
            4 -> 116
            5 -> 111
            else -> 47
        }
        // Each char is XORed with key xor a mask that cycles every seven indices.
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}
