/*
 * Draws a localized logout button whose click runs a logout action bound to the active account,
 * provider and statistics manager. The label comes from a private string table built once at class
 * load. The table is built by cutting an encoded string into length-prefixed chunks and
 * transforming each chunk character by character.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.manager.StatisticsManager

import jewel.Button

import org.xnap.commons.i18n.I18n

class LogoutButtonContent(
    private val i18n: I18n,
    private val jba: JetBrainsAccountProvider,
    private val statisticsManager: StatisticsManager,
    private val activeAccount: JetBrainsAccount,
) {
    @Composable
    operator fun invoke() {
        Button(
            text = i18n.tr(logoutButtonStrings[1]),
            onClick = LogoutClickAction(jba, statisticsManager, activeAccount),
        )
    }
}

// Encoded string table: length-prefixed chunks, each decoded on class load.
private val logoutButtonStrings: Array<String?> = run {
    val encoded = ""
    val strings = arrayOfNulls<String>(2)
    var index = 0
    var chunkLength = 18
    // Offset starts at -1 and is incremented before each read, which skips the length character
    // ahead of every chunk except the first, whose length is fixed.
    var offset = -1
    while (true) {
        offset++
        strings[index++] = encoded.substring(offset, offset + chunkLength).toXorChars().decodeString(86)
        offset += chunkLength
        if (offset >= encoded.length) break
        chunkLength = encoded[offset].code
    }
    strings
}

private fun String.toXorChars() =
    toCharArray().also {
        if (it.size < 2) {
            it[0] = it[0].code.xor(0x43).toChar()
        }
    }

private fun CharArray.decodeString(key: Int) =
    this.also {
        for (i in indices.reversed()) {
            val code = it[i].code
            // The XOR mask combines the key with a value that cycles on the index modulo 7, so it
            // depends on position.
            it[i] = code.xor(key xor when (i % 7) {
                0 -> 25
                1 -> 114
                2 -> 61
                3 -> 20
                4 -> 72
                5 -> 7
                else -> 67
            }).toChar()
        }
    }.let(::String).intern()
