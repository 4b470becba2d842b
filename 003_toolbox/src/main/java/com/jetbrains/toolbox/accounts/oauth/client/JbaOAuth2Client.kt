/*
 * Builds the parameter maps for an OAuth2 authorization-code login: authorization URL parameters,
 * code-for-token exchange parameters and refresh parameters, with all parameter names and fixed
 * values drawn from a string table decoded once in the companion object. A SecurityCodeProvider,
 * also handed to the base class, supplies the state and code verifier, and these are read at each
 * call. Its newState and newCodeChallenge must therefore run before the authorization and token
 * requests are built. checkRedirectUri accepts both the normal and the manual redirect URI,
 * matching the two authorization URLs this class can produce.
 */
package com.jetbrains.toolbox.accounts.oauth.client

class JbaOAuth2Client(
    authUrl: String,
    private val clientId: String,
    private val scopes: List<String> = sequenceOf(
        decodedStrings[29],
        decodedStrings[3],
        decodedStrings[26],
        decodedStrings[31]
    ).toList(),
    private val redirectUri: String = sequenceOf(decodedStrings[13], decodedStrings[7], decodedStrings[24], decodedStrings[27]).joinToString(separator = ""),
    private val manualRedirectUri: String = decodedStrings[30],
    override val tokenUrl: String,
    override val refreshUrl: String = tokenUrl,
    private val securityCodeProvider: SecurityCodeProvider,
) : OAuth2ClientImpl(authUrl, decodedStrings[21], securityCodeProvider) {

    /**
     * The state is read at call time, so it reflects the provider's most recent newState call; the
     * scopes are joined into one value with a separator from the table.
     */
    override fun authParams(): Map<String, String> {
        return mutableMapOf(
            decodedStrings[5] to clientId,
            decodedStrings[19] to redirectUri,
            decodedStrings[25] to decodedStrings[33],
            decodedStrings[0] to securityCodeProvider.state,
            decodedStrings[18] to scopes.joinToString(decodedStrings[12])
        )
    }

    /**
     * Produces the same authorization URL, but with the manual redirect URI supplied as an extra
     * parameter.
     */
    fun getManualAuthUrl(): String = getAuthUrl(mapOf(decodedStrings[34] to manualRedirectUri))

    /**
     * Always sends the normal redirect URI, even if the manual one was used for authorization.
     */
    override suspend fun getRefreshTokenParams(refreshToken: String): Map<String, String> = mapOf(
        decodedStrings[16] to decodedStrings[4],
        decodedStrings[34] to redirectUri,
        decodedStrings[17] to clientId,
        decodedStrings[2] to refreshToken
    )

    /**
     * The verifier and state come from the same provider used for authorization, so calling
     * newCodeChallenge or newState in between would send values that differ from those the
     * authorization request used.
     */
    override suspend fun getAccessTokenParams(code: String): Map<String, String> = mapOf(
        decodedStrings[22] to decodedStrings[10],
        decodedStrings[34] to redirectUri,
        decodedStrings[17] to clientId,
        decodedStrings[15] to securityCodeProvider.codeVerifier,
        decodedStrings[20] to code,
        decodedStrings[8] to securityCodeProvider.state
    )

    /**
     * This is an exact string comparison, so a trailing slash or a change of case makes it fail.
     */
    override fun checkRedirectUri(redirectUri: String): Boolean {
        return redirectUri == this.redirectUri || redirectUri == this.manualRedirectUri
    }

    companion object {
        // Unpacks the encrypted string table: two packed strings, each a run of length-prefixed entries
        private val decodedStrings: Array<String> = run {
            val strings = arrayOfNulls<String>(36)
            var count = 0
            var packed = ""
            var packedLength = "".length
            var entryLength = 5
            var offset = -1
            var key = 21
            var lastPart = false
            while (true) {
                offset++
                strings[count++] = decryptString(key, prepareChars(packed.substring(offset, offset + entryLength)))
                offset += entryLength
                if (offset < packedLength) {
                    // The char after each entry holds, as its code, the length of the next entry.
                    entryLength = packed[offset].code
                    continue
                }
                // The first pass switches to the second packed string with its own key and
                // starting length, and the second pass ends the loop.
                if (lastPart) break
                packed = ""
                packedLength = "".length
                entryLength = 12
                offset = -1
                key = 28
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings as Array<String>
        }

        /**
         * Only single-character entries get the extra XOR on their one char; longer entries pass
         * through unchanged.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4d).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key xor a mask cycling through seven values by index; for example,
         * index 9 uses the mask for 9 % 7 = 2.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 79
                    1 -> 124
                    2 -> 36
                    3 -> 87
                    4 -> 13
                    5 -> 61
                    else -> 77
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
