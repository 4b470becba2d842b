/*
 * Holds an OAuth2 account token as a serializable value with snake_case JSON keys, built from or
 * merged with an OAuth2Token. The secondary constructor needs every OAuth2Token field to be
 * present, while updateFrom keeps existing values for any null field. The authorization header
 * takes its prefix from a string table that the companion decodes once, when the class is
 * initialized. Decoding XORs each length-prefixed chunk with a per-table key and a mask that
 * depends on position.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JetBrainsAccountSecureToken(
    @SerialName("access_token")
    override val accessToken: String,
    @SerialName("id_token")
    val idToken: String,
    @SerialName("refresh_token")
    override val refreshToken: String,
    val scope: String,
    @SerialName("token_type")
    override val tokenType: String,
    @SerialName("expires_at")
    override val expiresAt: Long,
) : SecureAccountToken() {

    /**
     * Each !! throws NullPointerException if that OAuth2Token field is null, so this constructor
     * suits only complete token responses.
     */
    constructor(oAuth2Token: OAuth2Token) : this(
        accessToken = oAuth2Token.accessToken!!,
        idToken = oAuth2Token.idToken!!,
        refreshToken = oAuth2Token.refreshToken!!,
        scope = oAuth2Token.scope!!,
        tokenType = oAuth2Token.tokenType!!,
        expiresAt = oAuth2Token.expiresAt!!,
    )

    /**
     * Computed on every access as table entry 8 followed by the id token, not the access token.
     */
    override val authorizationHeader: String
        get() {
            return decodedStrings[8] + this.idToken
        }

    /**
     * Returns a new instance in which any field the incoming token leaves null keeps its current
     * value, so a response without a new refresh token preserves the old one.
     */
    fun updateFrom(token: OAuth2Token): JetBrainsAccountSecureToken {
        return this.copy(
            accessToken = token.accessToken ?: accessToken,
            idToken = token.idToken ?: idToken,
            refreshToken = token.refreshToken ?: refreshToken,
            scope = token.scope ?: scope,
            tokenType = token.tokenType ?: tokenType,
            expiresAt = token.expiresAt ?: expiresAt,
        )
    }

    companion object {
        /**
         * The init block replaces this with a 22-slot table, and slots it does not fill stay null.
         */
        private var decodedStrings: Array<String?> = arrayOf()

        // Decodes the encoded string table: two blobs of length-prefixed chunks, each with its own key.
        init {
            val map = kotlin.arrayOfNulls<String>(22)

            var j = 0
            var str1 = ""

            var len = 0
            var key = 12

            var i = -1
            while (true) {
                // The ++i skips the length character, so i then points at the chunk's first
                // character. The first chunk is 12 characters long, and each later chunk's length
                // is the code of the character just before it.
                val str2 = str1.substring(++i, i + key)

                map[j++] = decodeString(
                    result = prepareChars(str2),
                    key = 123
                )

                // Moves i onto the next chunk's length character, and the loop stops once that
                // index reaches len.
                i += key
                if (i >= len) break

                key = str1[i].code
            }

            str1 = ""
            len = str1.length

            key = 12
            i = -1
            // The second table keeps filling map from the index where the first stopped, using key
            // 20 instead of 123.
            while (true) {
                val str2 = str1.substring(++i, i + key)

                map[j++] = decodeString(
                    result = prepareChars(str2),
                    key = 20
                )

                i += key
                if (i >= len) break

                key = str1[i].code
            }
            decodedStrings = map
        }

        private fun prepareChars(str: String): CharArray {
            val result = str.toCharArray()
            // Only single-character chunks get this extra XOR with 71 before the shared decoding.
            if (result.size < 2) {
                result[0] = (result[0].code xor 71).toChar()
            }
            return result
        }

        private fun decodeString(result: CharArray, key: Int): String {
            var i = 0
            val length: Int = result.size
            while (i < length) {
                // Each character is XORed with key combined with a mask that repeats every 7
                // positions. For example, with key 123 at position 8, 8 % 7 = 1 gives 123 xor 33.
                result[i] = (result[i].code xor (key xor when (i % 7) {
                    0 -> 99
                    1 -> 33
                    2 -> 57
                    3 -> 7
                    4 -> 29
                    5 -> 75
                    else -> 71
                })).toChar()
                i++
            }
            // intern returns the JVM's pooled instance for equal strings.
            return String(result).intern()
        }
    }
}
