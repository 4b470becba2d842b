/*
 * Manages JetBrains Account sign-ins: it keeps the known accounts, derives the primary one from
 * the active id in settings, and publishes an auth state, all as StateFlows. A login opens the
 * browser at an authorization URL. The OAuth2 response that comes back, from a handled URI or a
 * Base64 IDE token, is exchanged by the token manager for a token whose ID token is parsed to
 * build the account, which is then saved, made active and listed. Switching, refreshing and
 * reading tokens all go through the token manager, and a failed read for the primary account turns
 * LOGGED_IN into EXPIRED. Log and message texts come from an index-based table built once in the
 * companion object.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.InvalidCodeException
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.PrimaryAccountData
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.remove
import com.jetbrains.toolbox.toOAuthResponse
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthState
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountInfo
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.UserInfo
import com.jetbrains.toolbox.accounts.updateInPlace
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.accounts.oauth.client.JbaOAuth2Client
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAccount
import com.jetbrains.toolbox.analytics.EventMethod
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager

import java.net.URI
import java.time.Instant
import java.util.Base64

import kotlin.coroutines.CoroutineContext
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

import org.tinylog.kotlin.Logger

class JetBrainsAccountProviderImpl(
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
    private val statisticsManager: StatisticsManager,
    private val intellijPreferenceManager: IntellijPreferenceManager,
    client: CachedValue<JbaOAuth2Client>,
    keychain: Keychain,
    private val osIntegrationManager: OSIntegrationManager,
    private val notifications: Notifications
) : JetBrainsAccountProvider {
    /**
     * SupervisorJob stops one failed child coroutine, such as either collector started in init,
     * from cancelling the others; all work runs on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Entries stay unique by id because addAccount drops any entry with the same id before
     * appending.
     */
    internal val _accounts = MutableStateFlow<List<JetBrainsAccount>>(emptyList())
    override val accounts: StateFlow<List<JetBrainsAccount>> = _accounts.asStateFlow()

    /**
     * Null whenever no listed account has the id that settings mark as active.
     */
    internal val _primaryAccount = MutableStateFlow<JetBrainsAccount?>(null)
    override val primaryAccount: StateFlow<JetBrainsAccount?> = _primaryAccount.asStateFlow()

    /**
     * Starts as INITIALIZING and leaves that state through ready() or through any direct
     * assignment below.
     */
    private val _authState = MutableStateFlow(AuthState.INITIALIZING)
    override val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * The callback lets the token manager write an updated account back into _accounts, so its
     * changes reach the accounts flow and, through the second collector in init, the primary
     * account.
     */
    private val tokenManager = JetBrainsAccountTokenManager(
        keychain,
        client,
        { account ->
            _accounts.updateInPlace(account)
        }
    )

    /**
     * Also the only value that equals and hashCode compare.
     */
    override val id: String
        get() = STRINGS[7]

    init {
        // Both collectors are needed: this one reacts when the active id in settings changes while
        // the list stays the same.
        launch {
            settingsManager.settings.collect { settings ->
                _primaryAccount.value = _accounts.value.firstOrNull { it.id == settings.jba.active }
            }
        }
        // This one reacts when the list changes while the active id stays the same, reading the
        // current settings value.
        launch {
            _accounts.collect { list ->
                _primaryAccount.value = list.firstOrNull { it.id == settingsManager.settings.value.jba.active }
            }
        }
    }

    override fun ready() {
        // compareAndSet makes this a no-op once another state is set, so a LOGGED_IN set earlier
        // by addAccount is kept.
        _authState.compareAndSet(AuthState.INITIALIZING, AuthState.IDLE)
    }

    override fun loadAccount(userInfo: UserInfo): JetBrainsAccount? {
        // Non-JetBrains user info yields null and nothing is listed.
        if (userInfo !is JetBrainsAccountInfo) return null

        return JetBrainsAccount(
            userInfo = userInfo,
            provider = this@JetBrainsAccountProviderImpl
        ).also {
            addAccount(it)
        }
    }

    override fun removeAccount(userInfo: UserInfo) {
        if (userInfo !is JetBrainsAccountInfo) return

        // The account object is built only for its id, since removal matches by id; unlike logout,
        // this leaves the stored token and settings untouched.
        val account = JetBrainsAccount(
            userInfo = userInfo,
            provider = this@JetBrainsAccountProviderImpl
        )
        _accounts.remove { it.id == account.id }
    }

    override suspend fun logout(account: Account) {
        // An unknown account is only logged, so settings and the token store stay unchanged.
        if (_accounts.value.none { it.id == account.id }) {
            Logger.error(STRINGS[34] + account.id + STRINGS[32] + _accounts.value.joinToString { it.id })
            return
        }

        // Only the primary account clears its stored entries and resets the JBA settings to their
        // defaults.
        if (account.id == primaryAccount.value?.id) {
            PrimaryAccountData.clear(PrimaryAccountData.accountEntry())
            PrimaryAccountData.clear(PrimaryAccountData.tokenEntry())
            settingsManager.settings.update {
                it.copy(jba = JetBrainsAccountSettings())
            }
        }

        tokenManager.removeToken(account)
        _accounts.remove { it.id == account.id }

        // If any account remains and none of them matches the active id, the first one is switched
        // to; e.g. logging out primary A from [A, B] resets settings, so B is switched to. An
        // empty list sets IDLE instead.
        _accounts.value.firstOrNull()?.let {
            // the active account stays active when another one logs out
            if (_accounts.value.none { remaining -> remaining.id == settingsManager.settings.value.jba.active }) switchAccount(it)
        } ?: run {
            _authState.value = AuthState.IDLE
        }
    }

    override suspend fun login() {
        val authUrl = tokenManager.getAuthUrl()
        osIntegrationManager.openUrl(authUrl)
        // Set only after openUrl returns; a throw from either call leaves the state as it was.
        _authState.value = AuthState.OPENED_BROWSER
    }

    override fun cancelLogin() {
        // Only resets the state; a response that arrives later through tryHandle is still
        // processed.
        _authState.value = AuthState.IDLE
    }

    override suspend fun switchAccount(account: Account) {
        if (account !is JetBrainsAccount) return
        // Unlisted accounts are ignored, so this method never writes an unknown id into settings.
        if (_accounts.value.none { it.id == account.id }) return

        // The active id is written before the token is read, so the account becomes primary
        // through the settings collector even if the token step fails.
        settingsManager.settings.update { settings ->
            settings.copy(
                jba = JetBrainsAccountSettings(account.id)
            )
        }

        val session = downloadManager.createSession()
        try {
            // On a ResultException for the primary account, getToken first turns LOGGED_IN into
            // EXPIRED and then rethrows into the catch below.
            val token = getToken(session, account)
            val oidcToken = parseOIDCToken(token)

            intellijPreferenceManager.setIntelliJUserId(oidcToken.accountUid, token.idToken)
            tokenManager.saveToken(account, token)

            // An expired or nearly expired token still switches the account but reports EXPIRED.
            _authState.value = when {
                token.isExpiredOrAlmostExpired() -> AuthState.EXPIRED
                else -> AuthState.LOGGED_IN
            }
        } catch (ex: Throwable) {
            // Failures are only logged: settings already name the new account and the auth state
            // keeps whatever value it had.
            Logger.warn(STRINGS[14] + ex.message)
        }
    }

    override suspend fun getManualAuthUrl(): String? = tokenManager.getManualAuthUrl()

    /**
     * Only the host and a path prefix are checked; the query is read later by toOAuthResponse.
     */
    override fun canHandle(uri: URI): Boolean = uri.host == STRINGS[1] && uri.path.startsWith(STRINGS[10])

    override suspend fun tryHandle(uri: URI): Boolean = tryHandle(uri.toOAuthResponse())
        .also {
            // The login is counted with the Url method only when handling succeeds.
            if(it){
                statisticsManager.event(
                    Counters.Account.Login,
                    EventAccount.JBA + EventMethod.Url
                )
            }
        }

    override suspend fun tryHandle(response: OAuth2Response): Boolean {
        val session = downloadManager.createSession()
        // Taken before the exchange and stored as lastRefreshedAt in epoch seconds.
        val tokenTime = Instant.now().epochSecond

        try {
            val accessToken = tokenManager.getAccessToken(session, response)
            val secureToken = JetBrainsAccountSecureToken(accessToken)
            val oidcToken = parseOIDCToken(secureToken)
            intellijPreferenceManager.setIntelliJUserId(oidcToken.accountUid, secureToken.idToken)

            // Fallbacks: the account id uses the subject claim, email also falls back to it, and a
            // missing full name becomes an empty string.
            val accountId = oidcToken.accountId ?: oidcToken.sub
            val account = JetBrainsAccount(
                userInfo = JetBrainsAccountInfo(
                    accountId,
                    oidcToken.fullName ?: "",
                    "",
                    oidcToken.jbaLogin,
                    oidcToken.email ?: oidcToken.sub,
                    tokenExpired = false,
                    lastRefreshedAt = tokenTime,
                    refreshExpiresIn = accessToken.refreshExpiresIn
                ),
                provider = this@JetBrainsAccountProviderImpl
            )

            // Order matters: saving the token, then setting the active id, means addAccount sees
            // this id as active and sets the primary account and LOGGED_IN, since tokenExpired is
            // false.
            tokenManager.saveToken(
                account,
                secureToken
            )
            settingsManager.settings.update {
                it.copy(
                    jba = JetBrainsAccountSettings(accountId)
                )
            }
            addAccount(account)
            return true
        } catch (ex: InvalidCodeException){
            // An invalid code only logs at debug level: no message is shown and the auth state is
            // left as it is.
            Logger.debug(STRINGS[9] + response + STRINGS[20] + ex)
            return false
        } catch (ex: AuthorizationRejectionException) {
            Logger.warn(ex, STRINGS[13])
            notifications.showErrorMessage(i18n.tr(STRINGS[33]))
            _authState.value = AuthState.IDLE
            return false
        } catch (ex: Throwable) {
            Logger.error(ex, ex.message ?: STRINGS[30])
            notifications.showErrorMessage(i18n.tr(STRINGS[35]))
            _authState.value = AuthState.IDLE
            return false
        }
    }

    suspend fun tryHandleIDEToken(ideToken: String): Boolean {
        // The IDE token must be Base64 of UTF-8 JSON for an OAuth2Response; bad Base64 throws
        // IllegalArgumentException and bad JSON SerializationException, and both end in IDLE with
        // the same message.
        val oAuthResponse = try {
            jsonx.decodeFromString(
                OAuth2Response.serializer(),
                String(Base64.getDecoder().decode(ideToken), Charsets.UTF_8)
            )
        } catch (ser: SerializationException) {
            Logger.error(STRINGS[16], ser)
            notifications.showErrorMessage(i18n.tr(STRINGS[23]))
            _authState.value = AuthState.IDLE
            return false
        } catch (e: IllegalArgumentException) {
            Logger.error(STRINGS[23], e)
            notifications.showErrorMessage(i18n.tr(STRINGS[23]))
            _authState.value = AuthState.IDLE
            return false
        }
        // A successful login is counted with the Token method, separate from the Url method used
        // for browser logins.
        return tryHandle(oAuthResponse).also { if (it) statisticsManager.event(
            Counters.Account.Login,
            EventAccount.JBA + EventMethod.Token
        ) }
    }

    private fun addAccount(account: JetBrainsAccount) {
        // Filtering, then appending, moves a re-added account to the end; e.g. [A, B] plus a new A
        // gives [B, A].
        _accounts.update { list ->
            list.filterNot { it.id == account.id } + account
        }

        // Only the active account touches primaryAccount and authState; any other account is just
        // listed.
        if (settingsManager.settings.value.jba.active == account.id) {
            _primaryAccount.value = account
            _authState.value = if (account.userInfo.tokenExpired) {
                AuthState.EXPIRED
            } else {
                AuthState.LOGGED_IN
            }
        }
    }

    override suspend fun getToken(
        session: DownloadSession,
        account: JetBrainsAccount,
        forceRenew: Boolean
    ): JetBrainsAccountSecureToken {
        return try {
            tokenManager.getStoredToken(session, account, forceRenew) as JetBrainsAccountSecureToken
        } catch (e: ResultException) {
            // Only the primary account affects authState, and only LOGGED_IN becomes EXPIRED; the
            // exception still reaches the caller.
            if (account.id == _primaryAccount.value?.id) {
                _authState.compareAndSet(AuthState.LOGGED_IN, AuthState.EXPIRED)
            }
            throw e
        }
    }

    suspend fun refreshToken(
        token: JetBrainsAccountSecureToken,
        session: DownloadSession,
        account: JetBrainsAccount
    ): SecureAccountToken {
        // Plain delegation; the token manager takes the session first.
        return tokenManager.refreshToken(session, token, account)
    }

    override suspend fun refresh(account: Account) {
        if (account !is JetBrainsAccount) return

        val email = account.userInfo.email
        Logger.info(STRINGS[11] + email + STRINGS[17])

        try {
            val session = downloadManager.createSession()
            // Renewal is forced and the returned token is discarded; only ResultException is
            // caught and logged, and unlike getToken the auth state is not changed.
            tokenManager.getStoredToken(session, account, true)
        } catch (ex: ResultException) {
            Logger.error(ex)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a subclass instance never equals this one.
        if (javaClass != other?.javaClass) return false

        other as JetBrainsAccountProviderImpl

        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        // Encoded string table: two blocks of length-prefixed entries, each block decoded with its own key
        private val STRINGS: Array<String>

        init {
            // Holds the 36 decoded texts, which the code above reads by index.
            val table = arrayOfNulls<String>(36)
            var count = 0
            var block = ""
            var blockLength = block.length
            var entryLength = 15
            var offset = -1
            var key = 96
            var lastBlock = false
            // Offset starts at -1 so each pass steps over a length char; the first entry of a
            // block has no prefix and uses the preset entryLength. After an entry, the next char
            // gives the following entry's length. When a block runs out, the second block is
            // loaded with its own first length and key, and the loop ends after it.
            while (true) {
                offset++
                val entry = block.substring(offset, offset + entryLength)
                table[count++] = decodeEntry(key, toMaskedChars(entry))
                offset += entryLength
                if (offset < blockLength) {
                    entryLength = block[offset].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                block = ""
                blockLength = block.length
                entryLength = '+'.code
                offset = -1
                key = 68
                lastBlock = true
            }
            // The unchecked cast holds only if every slot was filled by the loop.
            STRINGS = table as Array<String>
        }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-char entries get an extra xor with 3 before the positional step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        private fun decodeEntry(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions and is combined with the block key; e.g. key
                // 96 at index 0 gives 96 xor 2 = 98.
                val mask = when (index % 7) {
                    0 -> 2
                    1 -> 53
                    2 -> 125
                    3 -> 13
                    4 -> 118
                    5 -> 100
                    else -> 3
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded texts share one instance.
            return String(chars).intern()
        }
    }
}
