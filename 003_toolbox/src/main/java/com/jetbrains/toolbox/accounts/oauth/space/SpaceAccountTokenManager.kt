package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.OauthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.TokenManager
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.KSerializer

/**
 * Mirrors the JetBrainsAccount token manager for SpaceAccount, storing OauthSecureToken values
 * through its serializer. Account changes are never made in place: each builds a new SpaceAccount
 * from copied userInfo and the same provider and passes it to updateFun. The client is given only
 * to the base class.
 */
class SpaceAccountTokenManager(
  keychain: Keychain,
  client: CachedValue<out OAuth2Client>,
  private val updateFun: (SpaceAccount) -> Unit,
) : TokenManager<SpaceAccount, OauthSecureToken>(keychain, client) {
  override fun markTokenExpired(account: SpaceAccount, expired: Boolean) {
    // No callback when the flag is unchanged.
    if (account.userInfo.tokenExpired != expired) {
      updateFun(SpaceAccount(account.userInfo.copy(tokenExpired = expired), account.provider))
    }
  }

  override fun updateRefreshTimestamp(account: SpaceAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?) {
    // Always reports, even if both values are unchanged.
    val copyData = account.userInfo.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
    updateFun(SpaceAccount(copyData, account.provider))
  }

  override val serializer: KSerializer<OauthSecureToken>
    get() = OauthSecureToken.Companion.serializer()

  override fun updateToken(oldToken: OauthSecureToken, newToken: OAuth2Token): OauthSecureToken {
    // The refreshed fields are merged into the existing token, not used to replace it.
    return oldToken.updateFrom(newToken)
  }
}
