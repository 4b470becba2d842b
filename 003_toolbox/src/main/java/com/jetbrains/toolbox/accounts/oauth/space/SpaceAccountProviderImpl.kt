/*
 * Keeps at most one Space account for the configured instance, publishes it and the login state as
 * state flows, and runs an OAuth2 browser login. login opens the authorization URL. The resulting
 * redirect URI or OAuth2 response then goes to tryHandle, which exchanges it for a token, fetches
 * the profile over the same download session, loads the account and saves the token. The token
 * manager owns stored tokens and can replace the current account through a callback. Auth state
 * moves from INITIALIZING to IDLE in ready, to OPENED_BROWSER in login and to LOGGED_IN in
 * loadAccount. It becomes EXPIRED when getting a token fails, and returns to IDLE after logout or
 * a failed tryHandle.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthState
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.OauthSecureToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountInfo
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.UserInfo
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.SpaceAccountDetails
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.toOAuthResponse

import java.net.URI
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import org.tinylog.kotlin.Logger

class SpaceAccountProviderImpl(
  private val downloadManager: DownloadManager,
  private val spaceInstanceConfig: SpaceInstanceConfig,
  client: CachedValue<out OAuth2Client>,
  keychain: Keychain,
  private val osIntegrationManager: OSIntegrationManager,
) : SpaceAccountProvider {
  /**
   * The provider is its own coroutine scope on the IO dispatcher, and stateIn below uses that
   * scope.
   */
  override val coroutineContext = Job() + Dispatchers.IO

  private val _account: MutableStateFlow<SpaceAccount?> = MutableStateFlow(null)

  /**
   * Holds an empty list or a one-element list that mirrors _account. Eager sharing starts at
   * construction, so the value stays current even with no subscribers.
   */
  override val accounts = _account.map { listOfNotNull(it) }.stateIn(this, SharingStarted.Eagerly, emptyList())

  override val primaryAccount = _account.asStateFlow()

  private val _authState = MutableStateFlow(AuthState.INITIALIZING)

  override val authState = _authState.asStateFlow()

  /**
   * The callback lets the token manager write a replacement account straight into the shared flow.
   */
  private val tokenManager = SpaceAccountTokenManager(keychain, client) { _account.value = it }

  override val id: String
    get() = strings[1] + spaceInstanceConfig.instanceUrl

  override val displayName: String
    get() = strings[7] + spaceInstanceConfig.instanceUrl

  /**
   * On a ResultException, only the current account's state drops from LOGGED_IN to EXPIRED. Any
   * other state, or a failure for a different account, leaves it unchanged, and the exception is
   * rethrown in every case.
   */
  override suspend fun getToken(session: DownloadSession, account: SpaceAccount, forceRenew: Boolean): SecureAccountToken = try {
    tokenManager.getStoredToken(session, account, forceRenew)
  } catch (e: ResultException) {
    if (account.id == _account.value?.id) {
      _authState.compareAndSet(AuthState.LOGGED_IN, AuthState.EXPIRED)
    }

    throw e
  }

  override fun ready() {
    _authState.compareAndSet(AuthState.INITIALIZING, AuthState.IDLE)
  }

  override suspend fun logout(account: Account) {
    var removed = false
    // The compare-and-set loop retries if another caller changed _account between the read and the
    // write. When the ids differ, it writes back the same value.
    while (true) {
      val cur = _account.value
      removed = cur?.id == account.id

      if (_account.compareAndSet(cur, if (removed) null else cur)) break
    }

    if (removed) {
      _authState.value = AuthState.IDLE
    }

    // The token is removed even when the account was not the current one.
    tokenManager.removeToken(account)
  }

  override suspend fun login() {
    osIntegrationManager.openUrl(tokenManager.getAuthUrl())
    // The state is set only after openUrl returns, so an exception from it leaves the state
    // unchanged.
    _authState.value = AuthState.OPENED_BROWSER
  }

  override fun loadAccount(userInfo: UserInfo): SpaceAccount? {
    if (userInfo !is SpaceAccountInfo) return null
    // Info from another instance gives null and leaves both flows untouched.
    if (userInfo.instanceUrl != spaceInstanceConfig.instanceUrl) return null

    val account = SpaceAccount(userInfo, this)
    _account.value = account
    _authState.value = AuthState.LOGGED_IN

    return account
  }

  override fun removeAccount(userInfo: UserInfo) {
    if (userInfo !is SpaceAccountInfo) return
    val account = SpaceAccount(userInfo, this)

    // This is the same loop as in logout, but it changes neither the auth state nor any stored
    // token.
    while (true) {
      val value = _account.value
      if (_account.compareAndSet(value, if (value?.id == account.id) null else value)) break
    }
  }

  override suspend fun refresh(account: Account) {
    if (account !is SpaceAccount) return

    // Forcing renewal routes through getToken, so a failure marks the current account EXPIRED
    // before it propagates.
    getToken(downloadManager.createSession(), account, forceRenew = true)
  }

  override fun canHandle(uri: URI): Boolean {
    return uri.host == strings[13] && uri.path.startsWith(strings[4])
  }

  override suspend fun tryHandle(uri: URI): Boolean {
    return tryHandle(uri.toOAuthResponse())
  }

  override suspend fun tryHandle(response: OAuth2Response): Boolean {
    val downloadSession = downloadManager.createSession()

    try {
      val basicOAuth2Token = tokenManager.getAccessToken(downloadSession, response)

      // Epoch seconds are taken before the profile request and stored as lastRefreshedAt.
      val issueDate = Instant.now().epochSecond
      val instanceUrl = spaceInstanceConfig.instanceUrl
      val accountDetails = requestProfileDetails(downloadSession, basicOAuth2Token, instanceUrl)

      loadAccount(
        SpaceAccountInfo(
          firstName = accountDetails.name.firstName,
          lastName = accountDetails.name.lastName,
          username = accountDetails.username,
          userpicUrl = "$instanceUrl${strings[17]}${accountDetails.smallAvatar}",
          instanceUrl = instanceUrl,
          lastRefreshedAt = issueDate,
          refreshExpiresIn = basicOAuth2Token.refreshExpiresIn,
        )
      )?.let {
        // The token is saved only when loadAccount returns an account.
        tokenManager.saveToken(it, OauthSecureToken(basicOAuth2Token))
      }

      return true
    } catch (e: AuthorizationRejectionException) {
      _authState.value = AuthState.IDLE
      Logger.warn(e, strings[15])
      return false
    } catch (e: Throwable) {
      _authState.value = AuthState.IDLE

      Logger.error(e, e.message ?: strings[3])
      return false
    }
  }

  private suspend fun requestProfileDetails(
    downloadSession: DownloadSession,
    basicOAuth2Token: OAuth2Token,
    instanceUrl: String,
  ): SpaceAccountDetails {
    // The response is capped at 5242880 bytes. The header is the token type, a space, then the
    // access token, for example "Bearer abc".
    val result = downloadSession.getAsync(
      "${instanceUrl}${strings[11]}",
      null,
      5242880L,
      null,
      authorization = "${basicOAuth2Token.tokenType} ${basicOAuth2Token.accessToken}",
    )
    when (result.first) {
      is DownloadResult.Failed -> {
        // A Failed result goes to errorResult with the error appended to the message.
        errorResult("${strings[2]}${(result.first as DownloadResult.Failed).error}")
      }

      else -> Unit
    }
    // The body bytes are read as UTF-8 JSON into SpaceAccountDetails.
    return jsonx.decodeFromString(SpaceAccountDetails.serializer(), result.second.toString(Charsets.UTF_8))
  }

  companion object {
    // Messages and URL parts used by the members above, looked up by index.
    @Suppress("UNCHECKED_CAST")
    private val strings = arrayOfNulls<String>(20) as Array<String>
  }
}
