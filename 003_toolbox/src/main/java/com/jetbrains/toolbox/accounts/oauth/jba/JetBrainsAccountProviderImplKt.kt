/*
 * Parses the claims of an OIDC ID token into a JetBrainsAccountOIDCToken and rejects tokens that
 * do not have exactly three dot-separated parts. The rejection message comes from a table built
 * once, at load, by splitting a length-prefixed string and XOR-transforming each chunk.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.JetBrainsAccountOIDCToken
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.datamodel.jsonx
import java.util.Base64

// Encoded string table: the first entry is 25 chars long, each following one is prefixed by its length
@Suppress("UNCHECKED_CAST")
private val messages: Array<String> = run {
  val encoded = ""
  val table = arrayOfNulls<String>(3)
  var index = 0
  var chunkLength = 25
  var offset = -1
  while (true) {
    offset++
    table[index++] = unscramble(33, prepare(encoded.substring(offset, offset + chunkLength)))
    offset += chunkLength
    if (offset >= encoded.length) break
    // The char just before each later chunk gives that chunk's length, and the offset++ at the top
    // of the loop skips that char.
    chunkLength = encoded[offset].code
  }
  table as Array<String>
}

private fun prepare(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    // Only single-char chunks get this extra XOR. Longer chunks pass through unchanged.
    chars[0] = (chars[0].code xor 0x76).toChar()
  }
  return chars
}

private fun unscramble(seed: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val key = when (i % 7) {
      0 -> 74
      1 -> 105
      2 -> 20
      3 -> 107
      4 -> 65
      5 -> 35
      else -> 118
    }
    // XORs each char with the seed combined with a key that repeats every seven positions.
    chars[i] = (chars[i].code xor (seed xor key)).toChar()
  }
  return String(chars).intern()
}

fun parseOIDCToken(secureToken: JetBrainsAccountSecureToken): JetBrainsAccountOIDCToken {
  val parts = secureToken.idToken.split(".")
  if (parts.size != 3) throw AuthorizationRejectionException(messages[0])

  // The middle part holds the claims. It is read with the URL-safe Base64 alphabet.
  val token = Base64.getUrlDecoder().decode(parts[1])
  return jsonx.decodeFromString(JetBrainsAccountOIDCToken.serializer(), String(token))
}
