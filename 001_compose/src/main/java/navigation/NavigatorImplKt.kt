/*
 * Provides Compose navigation helpers: a navigator composition local with no usable default, a
 * back-button label, and a shared marker table behind a setter and getter. The label fallback and
 * the error text are rebuilt from packed tables at load time.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.demo.LocalI18n
import compose.navigation.Navigator

/**
 * Shared by every caller; starts as four nulls and is replaced wholesale, null included, by
 * setMarkers.
 */
private var markerTable: Array<String?>? = arrayOfNulls(4)

private val strings: Array<String?> = unpackStrings()

/**
 * Reading LocalNavigator.current where no Navigator has been provided throws
 * IllegalStateException.
 */
val LocalNavigator: ProvidableCompositionLocal<Navigator> = compositionLocalOf { throw IllegalStateException(decodeMessage(37, unmaskMessage(""))) }

@Composable
fun Navigator.getBackLabel(): String {
    val i18n = LocalI18n.current
    // On the main screen the label is the translated main tab name; otherwise it is the previous
    // screen's title, falling back to a translated table entry when there is no previous screen or
    // its title is null.
    return if (previousScreen == Screen.Main) i18n.tr(mainPageTab.name) else previousScreen?.title ?: i18n.tr(strings[4])
}

fun setMarkers(ss: Array<String?>?) {
    markerTable = ss
}

fun getMarkers(): Array<String?>? = markerTable

// Splits the packed string tables into entries; every entry after the first is preceded by its length
private fun unpackStrings(): Array<String?> {
    val result = arrayOfNulls<String>(5)
    var count = 0
    var packed = ""
    var key = 28
    var chunk = 15
    var pos = 0
    var lastPart = false
    // Each pass stores one entry of the current chunk length, then reads the next char's code as
    // the following length; when the first table runs out, the second is loaded with its own key
    // and first length, and finishing that one returns.
    while (true) {
        result[count++] = decode(key, unmask(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < packed.length) {
            chunk = packed[pos].code
            pos++
        } else if (lastPart) {
            return result
        } else {
            packed = ""
            key = 127
            chunk = 6
            pos = 0
            lastPart = true
        }
    }
}

private fun unmask(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x66).toChar()
    }
    return cs
}

// Restores a string stored in obfuscated form
private fun decode(key: Int, cs: CharArray): String {
    for (i in cs.indices) {
        val mask = when (i % 7) {
            0 -> 73
            1 -> 37
            2 -> 8
            3 -> 121
            4 -> 78
            5 -> 50
            else -> 102
        }
        // Char i is XORed with key xor the mask for i % 7; since XOR is its own inverse, the same
        // pass both encodes and restores.
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}

private fun unmaskMessage(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x33).toChar()
    }
    return cs
}

// Restores the obfuscated message thrown when no navigator is provided
private fun decodeMessage(key: Int, cs: CharArray): String {
    for (i in cs.indices) {
        val mask = when (i % 7) {
            0 -> 30
            1 -> 35
            2 -> 115
            3 -> 110
            4 -> 6
            5 -> 83
            else -> 51
        }
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}
