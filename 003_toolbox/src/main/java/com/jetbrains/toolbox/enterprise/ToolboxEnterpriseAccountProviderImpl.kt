/*
 * Holds at most one enterprise account and an authorization state, both published as StateFlows,
 * and drives an OAuth browser login against the configured server. A watcher started in init calls
 * login() whenever the state enters IDLE or EXPIRED, and login() opens the authorization page. The
 * redirect URI returns through canHandle and tryHandle, which exchange the response for a token,
 * fetch the user's details, store the token and publish the account as LOGGED_IN. getToken and
 * refresh reuse stored tokens, and a failure there moves the state to EXPIRED, which starts a new
 * login.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthState
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.OauthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountInfo
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.UserInfo
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.toOAuthResponse
import com.jetbrains.toolbox.util.onChange

import java.net.URI

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

class ToolboxEnterpriseAccountProviderImpl(
  private val downloadManager: DownloadManager,
  private val config: TbeMachineConfig,
  private val notifications: Notifications,
  client: CachedValue<out OAuth2Client>,
  keychain: Keychain,
  private val osIntegrationManager: OSIntegrationManager,
) : ToolboxEnterpriseAccountProvider, CoroutineScope {
  /**
   * SupervisorJob keeps a failed child coroutine from cancelling the scope or its siblings, such
   * as the state watcher.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

  private val _account = MutableStateFlow<ToolboxEnterpriseAccount?>(null)
  /**
   * The list holds zero or one entries. Eager sharing makes it follow _account from construction,
   * starting from an empty list.
   */
  override val accounts: StateFlow<List<ToolboxEnterpriseAccount>>
    = _account.map { listOfNotNull(it) }.stateIn(this, SharingStarted.Eagerly, emptyList())
  override val primaryAccount = _account.asStateFlow()

  /**
   * Starts at INITIALIZING, which does not require a login, so no browser opens until ready() or
   * loadAccount moves the state on.
   */
  private val _authState = MutableStateFlow(AuthState.INITIALIZING)

  override val authState = _authState.asStateFlow()
  override val id: String
    get() = STRINGS[14]
  override val displayName: String
    get() = STRINGS[24] + config.companyName

  /**
   * The callback lets the token manager replace the published account directly in _account.
   */
  private val tokenManager = ToolboxEnterpriseTokenManager(keychain, client, updateFun = { account -> _account.value = account })

  init {
    // start the login flow whenever the state switches into one that requires a login
    launch {
      // Login fires only on entering a login state. For example, INITIALIZING to IDLE triggers it,
      // but IDLE to EXPIRED does not start a second login.
      authState.onChange { previous, current ->
        if (loginRequired(current) && !loginRequired(previous)) login()
      }
    }
  }

  /**
   * Moves the auth state from initializing to idle.
   */
  override fun ready() {
    // compareAndSet makes this a no-op once the state has moved on. If loadAccount already set
    // LOGGED_IN, no login starts.
    _authState.compareAndSet(AuthState.INITIALIZING, AuthState.IDLE)
  }

  /**
   * Opens the authorization page in the browser.
   */
  override suspend fun login() {
    val authUrl = tokenManager.getAuthUrl()
    osIntegrationManager.openUrl(authUrl)
    // OPENED_BROWSER does not require a login, so a later move to IDLE or EXPIRED triggers the
    // watcher again.
    _authState.value = AuthState.OPENED_BROWSER
  }

  override suspend fun getToken(session: DownloadSession, account: ToolboxEnterpriseAccount, forceRenew: Boolean): OauthSecureToken {
    return try {
      tokenManager.getStoredToken(session, account, forceRenew)
    } catch (err: ResultException) {
      // Only a failure on the primary account changes the state, and only from LOGGED_IN to
      // EXPIRED. The watcher then starts a new login, and the error is still rethrown to the
      // caller.
      if (account.id == _account.value?.id) {
        _authState.compareAndSet(AuthState.LOGGED_IN, AuthState.EXPIRED)
      }
      throw err
    }
  }

  override fun canHandle(uri: URI): Boolean {
    // Both the host and the path prefix must match entries in the decoded table.
    return uri.host == STRINGS[0] && uri.path.startsWith(STRINGS[9])
  }

  override suspend fun tryHandle(uri: URI): Boolean {
    val oAuth2Response = uri.toOAuthResponse()
    return tryHandle(oAuth2Response)
  }

  /**
   * Tries to handle the oauth response.
   */
  override suspend fun tryHandle(oAuth2Response: OAuth2Response): Boolean {
    // One session serves both the token exchange and the user-info request.
    val session = downloadManager.createSession()
    try {
      val token = try {
        tokenManager.getAccessToken(session, oAuth2Response)
      } catch (err: ResultException) {
        // A failed exchange returns false with no notification, unlike the failures caught below.
        return false
      }
      val oauthSecureToken = OauthSecureToken(token)
      val userInfo = requestUserDetails(session, oauthSecureToken)
      val account = ToolboxEnterpriseAccount(provider = this, active = true, userInfo)
      // The token is stored before the account is published or the state becomes LOGGED_IN.
      tokenManager.saveToken(account, oauthSecureToken)

      val userFullName = account.userInfo.fullName
      val userEmailAddress = account.userInfo.email
      val accountId = account.id
      Logger.info(STRINGS[16] + userFullName + STRINGS[15] + userEmailAddress + "" + accountId + "")
      _account.value = account

      _authState.value = AuthState.LOGGED_IN
      return true
    } catch (ex: AuthorizationRejectionException) {
      Logger.warn(ex, STRINGS[23])
      notifications.showErrorMessage(i18n.tr(STRINGS[22]))
    } catch (ex: Throwable) {
      Logger.error(ex, ex.message ?: STRINGS[1])
      notifications.showErrorMessage(i18n.tr(STRINGS[18]))
    }
    return false
  }

  private suspend fun requestUserDetails(session: DownloadSession, secureToken: OauthSecureToken): ToolboxEnterpriseAccountInfo {
    val infoUrl = "${config.tbeServerUrl}${STRINGS[11]}"
    // The response is a pair whose second part holds the body bytes, which are decoded as JSON
    // into the account info.
    val userinfoResponse = session.getAsync(infoUrl, null, 0L, null, secureToken.authorizationHeader)
    // parse the data received from TBE
    return jsonx.decodeFromString<ToolboxEnterpriseAccountInfo>(userinfoResponse.second.decodeToString())
  }

  /**
   * Removes the [account] from the list of accounts.
   */
  override suspend fun logout(account: Account) {
    // clear the account from the list
    _account.update { if (it?.id == account.id) null else it }
    // remove the token from secure storage
    tokenManager.removeToken(account)
    // After logout, ready() must run again to reach IDLE, since INITIALIZING itself never triggers
    // a login.
    _authState.value = AuthState.INITIALIZING
  }

  override fun loadAccount(userInfo: UserInfo): ToolboxEnterpriseAccount? {
    if (userInfo !is ToolboxEnterpriseAccountInfo) return null
    val newAccount = ToolboxEnterpriseAccount(provider = this, active = true, userInfo)
    _account.value = newAccount
    // Restores a persisted account. An expired token sets EXPIRED, which starts a login unless the
    // previous state was already IDLE or EXPIRED.
    _authState.value = if (newAccount.userInfo.tokenExpired) AuthState.EXPIRED else AuthState.LOGGED_IN
    return newAccount
  }

  override fun removeAccount(userInfo: UserInfo) {
    if (userInfo !is ToolboxEnterpriseAccountInfo) return
    // A temporary account is built only to compare ids, and the auth state is left unchanged.
    val accountToRemove = ToolboxEnterpriseAccount(provider = this, active = true, userInfo)
    _account.update { if (it?.id == accountToRemove.id) null else it }
  }

  override suspend fun refresh(account: Account) {
    if (account !is ToolboxEnterpriseAccount) return
    val accountId = account.userInfo.id
    Logger.info(STRINGS[8] + accountId + STRINGS[3])
    // forceRenew is true. A failure propagates out of refresh and may set EXPIRED through
    // getToken.
    getToken(downloadManager.createSession(), account, true)
  }

  companion object {
    private val STRINGS: Array<String> = decodeStrings()

    /** A marker of the control flow that EnterpriseConfigManagerImpl checks: never null while the program runs. */
    fun XmlUtilExa(): Any? = this

    /**
     * IDLE and EXPIRED are the only states that call for a browser login.
     */
    private fun loginRequired(status: AuthState): Boolean {
      return status == AuthState.IDLE || status == AuthState.EXPIRED
    }

    // Each encoded block is a sequence of entries, every entry after the first prefixed by its length as a char.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      // Entries from all blocks fill the table in order, so the blocks must produce exactly 27
      // entries in total.
      val table = arrayOfNulls<String>(27)
      var index = 0
      for ((data, firstLength, key) in listOf(Triple("", 7, 87), Triple("", 8, 35))) {
        var length = firstLength
        var pos = 0
        while (true) {
          // Each entry is cut at the current length. The char after it gives the next entry's
          // length, and a block ends once pos reaches its end.
          table[index++] = decode(key, unmaskSingleChar(data.substring(pos, pos + length)))
          pos += length
          if (pos >= data.length) break
          length = data[pos].code
          pos++
        }
      }
      return table as Array<String>
    }

    private fun unmaskSingleChar(text: String): CharArray {
      val chars = text.toCharArray()
      // One-char entries get an extra XOR before the shared decode step, while longer entries are
      // passed through unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x73).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Each char is XORed with the block key combined with one of seven masks chosen by
        // position, so the pattern repeats every seven chars.
        val mask = when (i % 7) {
          0 -> 22
          1 -> 82
          2 -> 122
          3 -> 114
          4 -> 99
          5 -> 3
          else -> 115
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning lets equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
