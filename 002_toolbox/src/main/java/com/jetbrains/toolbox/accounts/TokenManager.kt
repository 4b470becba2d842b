/*
 * Keeps each account's OAuth token in the keychain as serialized JSON and renews it through the
 * OAuth2 client when it is expired, almost expired, or renewal is forced. getStoredToken loads the
 * stored token, passes it through doGetToken, writes the result back and clears the account's
 * expired mark, while an AuthorizationRejectionException sets that mark instead. One mutex
 * serializes getStoredToken and refreshToken, so only one renewal runs at a time. Subclasses
 * supply the serializer, the merge of old and new tokens, and the recording of expiry state and
 * refresh times.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.keychain.resetInKeychain
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import org.tinylog.kotlin.Logger
import java.time.Instant

abstract class TokenManager<A : Account, SAT : SecureAccountToken>(
  private val keychain: Keychain,
  private val oAuth2Client: CachedValue<out OAuth2Client>
) {

  /**
   * Mutex is not reentrant, so code holding it must not call getStoredToken or refreshToken again.
   */
  private val refreshMutex = Mutex()

  abstract val serializer: KSerializer<SAT>

  suspend fun getStoredToken(session: DownloadSession, account: A, forceRenew: Boolean): SAT {
    refreshMutex.withLock {
      try {
        // A missing keychain entry counts as a rejection, so the catch below marks the account's
        // token expired.
        val accessToken = fetchToken(account) ?: throw AuthorizationRejectionException(strings[5])
        val newToken = doGetToken(session, accessToken, account, forceRenew)
        saveToken(account, newToken)
        markTokenExpired(account, false)
        return newToken
      } catch (e: Throwable) {
        handleNetworkConnectivityException(e)
        handleAuthorizationRejectionException(account, e)
        // errorResult must never return normally, since this path ends the method without a value.
        errorResult(strings[0] + (e.message ?: ""), e)
      }
    }
  }

  suspend fun refreshToken(session: DownloadSession, token: SAT, account: A): SAT {
    refreshMutex.withLock {
      // Renewal is always forced here, and the result is not written to the keychain; callers must
      // pass it to saveToken themselves.
      return doGetToken(session, token, account, true)
    }
  }

  protected abstract fun updateToken(oldToken: SAT, newToken: OAuth2Token): SAT

  suspend fun getAuthUrl() = oAuth2Client.await().getAuthUrl()

  suspend fun getAccessToken(session: DownloadSession, response: OAuth2Response) = oAuth2Client.await().getAccessToken(session, response)
  private suspend fun getRefreshToken(session: DownloadSession, refreshToken: String) = oAuth2Client.await().getRefreshToken(session, refreshToken)

  protected abstract fun markTokenExpired(account: A, expired: Boolean)
  protected abstract fun updateRefreshTimestamp(account: A, lastRefreshedAt: Long, refreshExpiresIn: Long? = null)

  // Refreshes the token when it is expired or almost expired, or when a renewal is forced
  protected suspend fun doGetToken(session: DownloadSession, token: SAT, account: A, forceRenew: Boolean = false): SAT {
    // With forceRenew false and a token far from expiry, the same token comes back and no request
    // is made.
    return if (token.isExpiredOrAlmostExpired() || forceRenew) {
      Logger.info(strings[4])
      val refreshToken = token.refreshToken.takeIf { it.isNotBlank() } ?: throw AuthorizationRejectionException(
        strings[7]
      )
      // Taken before the request, so the recorded time is no later than when the new token was
      // issued.
      val lastRefreshTimestamp = Instant.now().epochSecond
      val oauth2Token = getRefreshToken(session, refreshToken)
      val newToken = updateToken(token, oauth2Token)
      updateRefreshTimestamp(account, lastRefreshTimestamp, oauth2Token.refreshExpiresIn)
      when {
        // A freshly issued token that already counts as almost expired is refused rather than
        // returned.
        newToken.isExpiredOrAlmostExpired() -> {
          throw AuthorizationRejectionException(strings[11] + oauth2Token.expiresIn + strings[15])
        }

        else -> newToken
      }
    } else token
  }

  private fun handleAuthorizationRejectionException(account: A, t: Throwable) {
    if (t is AuthorizationRejectionException) {
      Logger.warn(t) { strings[16] + t.message }
      markTokenExpired(account, true)
    }
  }

  private fun handleNetworkConnectivityException(t: Throwable) {
    if (t is NetworkConnectivityException) {
      Logger.warn(t) { strings[17] }
    }
  }

  /**
   * Stored under the account id in a service named per provider, so tokens of different providers
   * are kept apart.
   */
  fun saveToken(account: A, token: SAT) =
    keychain.writeToKeychain(account.id, jsonx.encodeToString(serializer, token), serviceName(account))

  private fun fetchToken(account: A): SAT? =
    keychain.fetchFromKeychain(account.id, serviceName(account))?.let { jsonx.decodeFromString(serializer, it) }

  /**
   * Accepts any Account, since only its id and provider are read.
   */
  fun removeToken(account: Account) = keychain.resetInKeychain(account.id, serviceName(account))

  private fun serviceName(account: Account) = strings[2] + account.provider.id

  companion object {
    private val strings = arrayOf(
      "RsyᐕVᐁߞᜀᐛᜂƶኻᐕቇᐕᜊߞᙊλᐯͶ܌ᔜᏉ꣐Svᐕƶカᘗν",
      "ſカᜀ͵̏ᚠǍᐕƶკᙖ",
      "VߞᙕҀ܂ν",
      "ᕌҝ֬֬᜜ᕆᐖわᝊz֬֬֬Ԝ",
      "řƱᛎᚦƲᑦἱᚓᕻ",
      "ᐁᕌřтঠᕪࠝᕔᙇᜠᐇ",
      "ćﳳ",
      "Ჺࣘᛪ೨",
      "ℐ᠚",
      "ſк̐ᔜᏉᐔᑟV",
      "ᔛສňჸᑏᑂனჂᕳᙁꒆΚ",
      "ĶBƫڡᣉĹᛵğᛐƌﭑէჶᐊ",
      "ᇟﴌ࠽࣒ř᏿ƲȤಠவᐝն͙ˑλ",
      "Ķʔ",
      "",
      "Ჸᐍ࣍ᘥĺ",
      "ſGᇱ",
      "Ǚꪄᐒᐔ̔ἀᐔːᙖ"
    )
  }
}
