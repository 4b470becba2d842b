/*
 * Adapts the generic TokenManager to JetBrainsAccount by supplying the token serializer, merging
 * refreshed OAuth2 tokens into the stored secure token, and reporting account state changes.
 * Accounts are never changed in place: each change copies userInfo, wraps it with the same
 * provider and passes it to updateFun, so the caller owns storing it. The client is held as a
 * CachedValue and is awaited only for the manual auth URL.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.TokenManager
import com.jetbrains.toolbox.accounts.oauth.client.JbaOAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.KSerializer

class JetBrainsAccountTokenManager(keychain: Keychain,
                                   private val client: CachedValue<JbaOAuth2Client>,
                                   private val updateFun: (JetBrainsAccount) -> Unit) : TokenManager<JetBrainsAccount, JetBrainsAccountSecureToken>(keychain, client) {

  override val serializer: KSerializer<JetBrainsAccountSecureToken>
    get() = JetBrainsAccountSecureToken.Companion.serializer()

  override fun markTokenExpired(account: JetBrainsAccount, expired: Boolean) {
    // Skips the callback when the flag already matches, so marking the same state twice raises no
    // update.
    if (account.userInfo.tokenExpired != expired) {
      updateFun(JetBrainsAccount(account.userInfo.copy(tokenExpired = expired), account.provider))
    }
  }

  /**
   * Unlike markTokenExpired this always calls updateFun, even when nothing changed; a null
   * refreshExpiresIn is stored as null.
   */
  override fun updateRefreshTimestamp(account: JetBrainsAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?) {
    val copyData = account.userInfo.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
    updateFun(JetBrainsAccount(copyData, account.provider))
  }

  override fun updateToken(oldToken: JetBrainsAccountSecureToken, newToken: OAuth2Token): JetBrainsAccountSecureToken {
    // The new token's fields are applied through the old token's updateFrom, so the result keeps
    // the old token's type.
    return oldToken.updateFrom(newToken)
  }

  suspend fun getManualAuthUrl(): String {
    // Suspends until the cached client is ready.
    return client.await().getManualAuthUrl()
  }
}
