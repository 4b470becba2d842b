/*
 * Builds an Authorization header for a downloadable item by looking up a token for its
 * authenticator. A table of strings is built once when the file loads, by XOR-decoding
 * length-prefixed chunks, and every lookup below reads it by index. getTokenOrThrow chooses
 * between the jba primary account and the first enterprise account by the authenticator's source
 * and token type. getToken turns any failure into null, and getAuthHeaderIfRequired turns that
 * null into an errorResult.
 */
package com.jetbrains.toolbox.download

import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.OauthSecureToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.DownloadableItem
import unnamed.enterprise
import unnamed.jba

/**
 * Only a one-character input gets an extra XOR with 37 before the main pass; longer inputs are
 * returned unchanged.
 */
private fun toCharArrayForDecode(string: String): CharArray {
    val chars = string.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 37).toChar()
    }
    return chars
}

// Each char is XORed with the key and a mask that repeats every 7 positions.
private fun decodeString(initialOffset: Int, chars: CharArray): String {
    var i = 0
    val array: CharArray = chars
    while (i < array.size) {
        val mask = when (i % 7) {
            0 -> 92
            1 -> 4
            2 -> 67
            3 -> 101
            4 -> 105
            5 -> 117
            else -> 37
        }
        // The key and mask are XORed together first, so with key 79 at position 0 each char is
        // XORed with 79 xor 92 = 19.
        array[i] = (array[i].code xor (initialOffset xor mask)).toChar()
        i++
    }
    // Interning makes equal decoded entries share one String instance.
    return String(array).intern()
}

private val stringTable: Array<String> =
    buildDecodedStrings()

// Reads length-prefixed chunks from two encoded blocks, the first decoded with key 79, the second with key 22.
private fun buildDecodedStrings(): Array<String> {
    val strings = Array(13) { "" }
    var counter = 0
    var data = ""
    var length = data.length
    var chunkLength = 27
    var offsetSeed = 79
    var secondBlock = false
    var offset = -1
    while (true) {
        offset++
        strings[counter++] = decodeString(offsetSeed, toCharArrayForDecode(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            // After the first chunk, each chunk's length comes from the char code just before it,
            // and the offset++ at the loop top steps past that length char.
            chunkLength = data[offset].code
            continue
        }
        if (secondBlock) break
        data = ""
        length = data.length
        chunkLength = 22
        offsetSeed = 22
        offset = -1
        secondBlock = true
    }
    return strings
}

suspend fun Authenticator.getTokenOrThrow(
    session: DownloadSession,
    accountManager: AccountManager,
    forceRenew: Boolean = false
): SecureAccountToken {
    // Each branch also needs a matching tokenType, or an IllegalStateException reports the
    // unexpected type.
    return when (source) {
        stringTable[4] -> {
            if (tokenType == stringTable[3]) {
                val account = accountManager.jba.primaryAccount.value
                    ?: throw RuntimeException(stringTable[0])

                return accountManager.jba.getToken(session, account, forceRenew)

            }
            else {
                throw IllegalStateException(stringTable[1] + tokenType)
            }
        }
        stringTable[7] -> {
            if (tokenType == stringTable[5]) {
                val account = accountManager.enterprise
                    ?: throw RuntimeException(stringTable[12])
                // Only the first enterprise account is used, and an empty list throws.
                val secret = account.accounts.value.firstOrNull()
                    ?: throw RuntimeException(stringTable[6])
                // If the token is not an OauthSecureToken, the cast throws a ClassCastException,
                // which getToken also maps to null.
                return account.getToken(session, secret, forceRenew) as OauthSecureToken
            }
            else {
                throw IllegalStateException(stringTable[11] + tokenType)
            }
        }
        else -> {
            throw RuntimeException(stringTable[2] + this)
        }
    }
}

suspend fun Authenticator.getToken(
    session: DownloadSession,
    accountManager: AccountManager,
    forceRenew: Boolean = false
): SecureAccountToken? {
    return try {
        getTokenOrThrow(session, accountManager, forceRenew)
    } catch (e: Throwable) {
        null
    }
}

suspend fun DownloadableItem.getAuthHeaderIfRequired(
    session: DownloadSession,
    accountManager: AccountManager
): String? {
    // With no authenticator the item needs no header, so null here means no auth rather than a
    // failure.
    val authenticator = auth ?: return null
    val secret = authenticator.getToken(session, accountManager)
    // A null token or null header falls through to errorResult.
    return secret?.authorizationHeader
        ?: errorResult(stringTable[10])
}
