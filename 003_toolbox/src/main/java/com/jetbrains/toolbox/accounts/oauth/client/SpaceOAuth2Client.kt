/*
 * Builds the request parameters for an OAuth2 authorization-code flow, taking every parameter name
 * and most fixed values from a string table built once in the companion object. authParams feeds
 * the authorization request, getAccessTokenParams exchanges the returned code, and
 * getRefreshTokenParams renews a token. All three send the same clientId. The first two read
 * state, and the token exchange also reads codeVerifier, from the shared SecurityCodeProvider, so
 * the provider must still hold the values from the same login attempt.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import java.util.Base64

class SpaceOAuth2Client(
  val redirectUri: String,
  override val tokenUrl: String,
  override val refreshUrl: String = tokenUrl,
  private val securityCodeProvider: SecurityCodeProvider,
  authUrl: String,
) : OAuth2ClientImpl(authUrl, decodedStrings[2], securityCodeProvider) {

  companion object {
    /**
     * Filled at class initialization; every index used below must fall inside the 35 slots
     * decodeStrings allocates.
     */
    private val decodedStrings = decodeStrings()

    // Builds the string table from two encoded sources, each split into length-prefixed chunks
    private fun decodeStrings(): Array<String> {
      val strings = Array(35) { "" }
      var count = 0
      var source = ""
      var length = source.length
      var chunkLength = 53
      var offset = 7
      var pos = -1
      var secondSource = false
      // Each pass decodes one chunk and then reads the next character as the length of the
      // following chunk. When the first source ends, the loop switches to the second source with a
      // new length and key offset, and it stops when that source ends.
      while (true) {
        pos++
        strings[count++] = decodeString(offset, toCharArrayPadded(source.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          chunkLength = source[pos].code
          continue
        }
        if (secondSource) {
          break
        }
        source = ""
        length = source.length
        chunkLength = 9
        offset = 61
        pos = -1
        secondSource = true
      }
      return strings
    }

    private fun toCharArrayPadded(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = chars[0].code.xor(22).toChar()
      }
      return chars
    }

    private fun decodeString(offset: Int, chars: CharArray): String {
      for (i in 0 until chars.size) {
        val c = chars[i]
        // The key repeats every 7 characters, and each value is also XORed with the source's
        // offset, so the same character decodes differently in the two sources.
        val k = i % 7
        val decrypt = ((if (k == 0) 50 else if (k == 1) 40 else if (k == 2) 58 else if (k == 3) 35 else if (k == 4) 11 else if (k == 5) 16 else 22) xor offset)
        chars[i] = c.code.xor(decrypt).toChar()
      }
      return String(chars).intern()
    }
  }

  private val clientId: String = decodedStrings[31]
  private val scopes = sequenceOf(decodedStrings[30], decodedStrings[23]).toList()
  private val encoder: Base64.Encoder = Base64.getEncoder()

  override fun authParams(): Map<String, String> = mutableMapOf(
    decodedStrings[33] to clientId,
    decodedStrings[14] to redirectUri,
    decodedStrings[16] to decodedStrings[32],
    decodedStrings[4] to securityCodeProvider.state,
    decodedStrings[15] to scopes.joinToString(decodedStrings[24]),
    decodedStrings[6] to decodedStrings[5],
  )

  override suspend fun getAccessTokenParams(code: String): Map<String, String> = mapOf(
    decodedStrings[17] to decodedStrings[22],
    decodedStrings[20] to redirectUri,
    decodedStrings[33] to clientId,
    decodedStrings[18] to securityCodeProvider.codeVerifier,
    decodedStrings[34] to code,
    decodedStrings[21] to securityCodeProvider.state,
  )

  override suspend fun getRefreshTokenParams(refreshToken: String): Map<String, String> = mapOf(
    decodedStrings[3] to decodedStrings[26],
    decodedStrings[1] to refreshToken,
    decodedStrings[28] to clientId,
  )

  override fun auth(): String {
    // Joins two table entries with no separator, Base64-encodes their UTF-8 bytes and puts a third
    // entry in front.
    val credentials = "${decodedStrings[8]}${decodedStrings[12]}"
    return decodedStrings[19] + String(encoder.encode(credentials.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)
  }

  /**
   * Only an exact, case-sensitive match with the configured redirect URI passes.
   */
  override fun checkRedirectUri(redirectUri: String) = redirectUri == this.redirectUri
}
