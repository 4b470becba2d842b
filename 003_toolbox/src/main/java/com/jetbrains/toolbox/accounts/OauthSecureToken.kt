/*
 * Holds the OAuth tokens of an account, serialized under snake_case names. The secondary
 * constructor builds the tokens from a token response with defaults, and updateFrom merges a
 * refresh response into a copy, keeping every old value the response leaves out.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.errorResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The tokens of a Space or organization account, as kept in the keychain. */
@Serializable
data class OauthSecureToken(
  @SerialName("access_token")
  override val accessToken: String,
  @SerialName("refresh_token")
  override val refreshToken: String,
  @SerialName("token_type")
  override val tokenType: String,
  @SerialName("expires_at")
  override val expiresAt: Long,
) : SecureAccountToken() {

  /**
   * A missing access token fails. Other missing values default: an empty refresh token, the Bearer
   * type, and an expiry of Long.MAX_VALUE.
   */
  constructor(token: OAuth2Token) : this(
    accessToken = token.accessToken ?: errorResult("The token response has no access token"),
    refreshToken = token.refreshToken.orEmpty(),
    tokenType = token.tokenType ?: "Bearer",
    expiresAt = token.expiresAt ?: Long.MAX_VALUE,
  )

  /**
   * For example, type Bearer with access token abc gives "Bearer abc".
   */
  override val authorizationHeader: String
    get() = "$tokenType $accessToken"

  /** This token with the values that a refresh returned. */
  fun updateFrom(token: OAuth2Token): OauthSecureToken = copy(
    accessToken = token.accessToken ?: accessToken,
    refreshToken = token.refreshToken ?: refreshToken,
    tokenType = token.tokenType ?: tokenType,
    expiresAt = token.expiresAt ?: expiresAt,
  )
}
