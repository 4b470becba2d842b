/*
 * Shows an avatar beside two labeled text inputs for a name and an email, prefilled from the
 * primary account when there is one. Label text and fallback values come from STRINGS, a table
 * built once when the file loads: the loop splits each blob into length-prefixed segments, toChars
 * adjusts single-character segments, and decrypt XORs every character.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.demo.LocalAccountManager

import compose.components.Avatar

import jewel.Input
import jewel.Label
import jewel.unit

import unnamed.jba

// String table, decoded from two encoded blobs of length-prefixed segments.
private val STRINGS: Array<String> = run {
    // The table has 21 slots, and count points at the next free one.
    val strings = Array(21) { "" }
    var count = 0
    var blob = ""
    var length = blob.length
    var segmentLength = '%'.code
    var position = -1
    var key = 79
    var lastBlob = false
    while (true) {
        // Moves past the length character; on the first pass this takes position from -1 to 0.
        position++
        strings[count++] = decrypt(key, toChars(blob.substring(position, position + segmentLength)))
        position += segmentLength
        // When data remains, the character right after the segment gives the next segment's
        // length.
        if (position < length) {
            segmentLength = blob[position].code
            continue
        }
        if (lastBlob) {
            break
        }
        // Switches to the second blob, which has its own key and its own first length.
        blob = ""
        length = blob.length
        segmentLength = '\u001b'.code
        position = -1
        key = 92
        lastBlob = true
    }
    strings
}

/**
 * Only one-character segments get the extra XOR with 0x35; longer ones are returned unchanged.
 */
private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x35).toChar()
    }
    return chars
}

private fun decrypt(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask repeats every 7 characters. For example, at index 8 the case is 8 % 7 = 1, so
        // the mask is 86; with key 79 each character is XORed with 79 xor 86 = 25.
        val mask = when (index % 7) {
            0 -> 126
            1 -> 86
            2 -> 22
            3 -> 80
            4 -> 18
            5 -> 88
            else -> 53
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal val KitchenSinkControls1: @Composable RowScope.() -> Unit = {
    val account = LocalAccountManager.current.jba.primaryAccount.collectAsState().value
    val defaultName = if (account == null) {
        STRINGS[6]
    } else {
        account.userInfo?.fullName?.trim() ?: STRINGS[11]
    }
    val defaultEmail = if (account == null) {
        STRINGS[13]
    } else {
        account.userInfo?.email ?: STRINGS[7]
    }
    var name by remember { mutableStateOf(defaultName) }
    var email by remember { mutableStateOf(defaultEmail) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // If the user clears a field, the avatar falls back to the default value.
        Avatar(name.ifEmpty { defaultName }, email = email.ifEmpty { defaultEmail })
        Spacer(Modifier.width(2.unit))
        Column {
            Row {
                Label(STRINGS[2], Modifier.alignByBaseline())
                Spacer(Modifier.width(0.5.unit))
                Input(
                    name,
                    Modifier.alignByBaseline().width(220.dp),
                    { name = it },
                    placeholder = defaultName
                )
            }
            Spacer(Modifier.height(0.5.unit))
            Row {
                Label(STRINGS[3], Modifier.alignByBaseline())
                Spacer(Modifier.width(0.5.unit))
                Input(
                    email,
                    Modifier.alignByBaseline().width(220.dp),
                    { email = it },
                    placeholder = defaultEmail
                )
            }
        }
    }
}
