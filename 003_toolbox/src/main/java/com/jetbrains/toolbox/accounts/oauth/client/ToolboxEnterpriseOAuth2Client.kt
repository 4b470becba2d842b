/*
 * Supplies the OAuth2 parameters for an enterprise server whose token and refresh endpoints are
 * derived from the single authURL. By default tokenUrl and refreshUrl are authURL with two
 * different table suffixes appended, while the code-challenge parameter name and content type also
 * come from the table. Any of these can be overridden through the constructor. The authorization
 * and token requests both read state from the shared SecurityCodeProvider, and a refresh sends
 * only the refresh token.
 */
package com.jetbrains.toolbox.accounts.oauth.client

/**
 * Client implementation for the authentication of Toolbox Enterprise
 */
class ToolboxEnterpriseOAuth2Client(
    private val securityCodeProvider: SecurityCodeProvider,
    authURL: String,
    override val tokenUrl: String = authURL + decodedStrings[9],
    override val refreshUrl: String = authURL + decodedStrings[16],
    override val codeChallengeParamName: String = decodedStrings[13],
    override val contentType: String = decodedStrings[14],
) : OAuth2ClientImpl(authURL, securityCodeProvider = securityCodeProvider) {

    companion object {
        private val decodedStrings = decodeStrings()

        // Builds the string table from two encoded sources, each split into length-prefixed chunks
        private fun decodeStrings(): Array<String> {
            val strings = Array(18) { "" }
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 13
            // This offset is XORed into every key value for the first source, and the second
            // source switches to 60.
            var offset = 122
            var pos = -1
            var secondSource = false
            // The decoding loop has the same structure as in the other client, reading a
            // length-prefixed chunk per pass across two sources, but here it fills 18 slots.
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
                chunkLength = 8
                offset = 60
                pos = -1
                secondSource = true
            }
            return strings
        }

        private fun toCharArrayPadded(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(123).toChar()
            }
            return chars
        }

        private fun decodeString(offset: Int, chars: CharArray): String {
            for (i in 0 until chars.size) {
                val c = chars[i]
                val k = i % 7
                // The key values in this seven-step cycle differ from the other client's, so the
                // two string tables cannot be swapped.
                val decrypt = ((if (k == 0) 44 else if (k == 1) 54 else if (k == 2) 16 else if (k == 3) 33 else if (k == 4) 107 else if (k == 5) 92 else 123) xor offset)
                chars[i] = c.code.xor(decrypt).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun authParams(): Map<String, String> = mutableMapOf(
        decodedStrings[3] to decodedStrings[2],
        decodedStrings[7] to securityCodeProvider.state,
    )

    /**
     * Reuses the provider's state from authParams, so the provider must not regenerate it between
     * the two calls.
     */
    override suspend fun getAccessTokenParams(code: String): Map<String, String> = mapOf(
        decodedStrings[15] to securityCodeProvider.codeVerifier,
        decodedStrings[10] to code,
        decodedStrings[17] to securityCodeProvider.state,
    )

    /**
     * Unlike the other client, a refresh sends no client id and no fixed type value, only the
     * token itself.
     */
    override suspend fun getRefreshTokenParams(refreshToken: String): Map<String, String> = mapOf(
        decodedStrings[0] to refreshToken,
    )

    // Accepts any redirect URI
    override fun checkRedirectUri(redirectUri: String) = true
}
