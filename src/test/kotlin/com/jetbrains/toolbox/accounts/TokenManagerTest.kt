/*
 * Drives a token manager against a fake OAuth server, a keychain that stores nothing and a session
 * that fails every call. A token far from expiry comes back untouched. One close to expiry is
 * refreshed through the server with its own refresh token. Refreshes with a blank refresh token,
 * or whose new token expires almost at once, are rejected.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking

class TokenManagerTest {
    /**
     * The only account the tests use. Members that throw when read must not be reached.
     */
    private object User : Account {
        override val id = "user"
        override val provider: AccountProvider<Account> get() = error("not used")
        override val active = true
        override val userInfo: UserInfo get() = error("not used")
    }

    /**
     * Every call fails with "offline", so any result the test gets comes through the OAuth client
     * instead.
     */
    private object NoSession : DownloadSession {
        override suspend fun post(url: String, lastModified: String?, query: Map<String, String>, authorization: String?) = error("offline")
        override suspend fun post(url: String, lastModified: String?, json: kotlinx.serialization.json.JsonObject) = error("offline")
        override suspend fun getAsync(url: String, lastModified: String?, maxsize: Long, progress: com.jetbrains.toolbox.ActionProgress?,
            authorization: String?, suppressAuthorizationError: Boolean, useCache: Boolean) = error("offline")
        override suspend fun getFile(url: String, targetFile: java.io.File, exactSize: Long, progress: com.jetbrains.toolbox.ActionProgress,
            authorization: String?) = error("offline")
    }

    /** The server's answer to a refresh, and the refresh tokens it was sent. */
    private class Server(var answer: OAuth2Token) : OAuth2Client {
        /**
         * Records each refresh token the manager sends, in order.
         */
        val refreshTokens = mutableListOf<String>()
        override fun getAuthUrl() = "http://localhost/auth"
        override suspend fun getAccessToken(session: DownloadSession, response: OAuth2Response) = answer
        override suspend fun getRefreshToken(session: DownloadSession, refreshToken: String) = answer.also { refreshTokens += refreshToken }
    }

    /**
     * The keychain never returns a stored token, and the cached value always yields the same fake
     * server.
     */
    private class Tokens(server: Server) : TokenManager<Account, OauthSecureToken>(
        object : Keychain {
            override fun writeToKeychain(key: String, secret: String, service: String) = Unit
            override fun fetchFromKeychain(key: String, service: String): String? = null
        },
        CachedValue { server },
    ) {
        // Records the refresh lifetime reported after each refresh.
        val refreshes = mutableListOf<Long?>()
        override val serializer = OauthSecureToken.serializer()
        override fun updateToken(oldToken: OauthSecureToken, newToken: OAuth2Token) = oldToken.updateFrom(newToken)
        override fun markTokenExpired(account: Account, expired: Boolean) = Unit
        override fun updateRefreshTimestamp(account: Account, lastRefreshedAt: Long, refreshExpiresIn: Long?) {
            refreshes += refreshExpiresIn
        }
        // Gives the test access to the manager's protected lookup path with the fixed session and
        // account.
        suspend fun current(token: OauthSecureToken) = doGetToken(NoSession, token, User)
    }

    /**
     * The expiry is an absolute epoch second: now plus expiresIn.
     */
    private fun token(refresh: String, expiresIn: Long) = OauthSecureToken("old", refresh, "Bearer", Instant.now().epochSecond + expiresIn)

    @Test
    fun `an expired token is refreshed with its refresh token, a valid one is kept`() = runBlocking {
        // The answer gives no new refresh token, but it does give a refresh lifetime of 7200
        // seconds.
        val server = Server(OAuth2Token(accessToken = "new", expiresIn = 3600, refreshExpiresIn = 7200))
        val tokens = Tokens(server)
        val valid = token("r0", 3600)

        // An hour of life left means no refresh, and the same instance comes back.
        assertSame(valid, tokens.current(valid))
        // Only 30 seconds of life left is close enough to expiry to trigger a refresh.
        val refreshed = tokens.current(token("r1", 30))
        assertEquals("new", refreshed.accessToken)
        // The refresh token stays r1, because the answer carried none of its own.
        assertEquals("r1", refreshed.refreshToken)
        assertEquals(listOf("r1"), server.refreshTokens)
        // The refresh lifetime from the answer reaches updateRefreshTimestamp unchanged.
        assertEquals(listOf<Long?>(7200), tokens.refreshes)
        // An explicit refresh happens even for a token that is still valid.
        assertEquals("new", tokens.refreshToken(NoSession, valid, User).accessToken)
    }

    @Test
    fun `a refresh is rejected without a refresh token or when the new token expires at once`() = runBlocking<Unit> {
        // The new token lives only 10 seconds, which the manager treats as already expiring.
        val server = Server(OAuth2Token(accessToken = "new", expiresIn = 10))
        val tokens = Tokens(server)
        // A blank refresh token is rejected before the server is asked, as the empty list below
        // shows.
        assertFailsWith<AuthorizationRejectionException> { tokens.refreshToken(NoSession, token(" ", 3600), User) }
        assertEquals(emptyList(), server.refreshTokens)
        // A real refresh token reaches the server, but the 10-second answer is refused.
        assertFailsWith<AuthorizationRejectionException> { tokens.refreshToken(NoSession, token("r1", 3600), User) }
    }
}
