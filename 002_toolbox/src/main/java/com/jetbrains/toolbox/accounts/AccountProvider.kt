/*
 * Interface for a source of accounts that exposes its accounts, primary account and auth state as
 * state flows. Login, logout and refresh are suspending calls, and the provider can take over URIs
 * or OAuth2 responses. Default members use the id as the display name and check the stored refresh
 * time before running a refresh.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import java.net.URI
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

public interface AccountProvider<out TAccount: Account> {
    public val id: String
    public val displayName: String get() = id
    public val accounts: StateFlow<List<TAccount>>
    public suspend fun logout(account: Account)
    public suspend fun login()
    public val primaryAccount: StateFlow<TAccount?>
    public val authState: StateFlow<AuthState>

    public fun ready()

    public fun loadAccount(userInfo: UserInfo): TAccount?
    public fun removeAccount(userInfo: UserInfo)

    /**
     * Returns true if no last refresh time is stored. Otherwise it returns true when the seconds
     * left before refresh expiry are at most half the lifetime or at most 3 days, with a 14-day
     * lifetime if none is stored. For example, 12 days after a refresh 172800 s remain, under 3
     * days, so the result is true. After 1 day, 13 days remain, so the result is false.
     */
    public fun shouldRefresh(account: Account): Boolean {
        val lastRefreshedAt = account.userInfo.lastRefreshedAt ?: return true
        val expiresIn = account.userInfo.refreshExpiresIn ?: Duration.ofDays(14).seconds
        val expiresAt = lastRefreshedAt + expiresIn - Instant.now().epochSecond
        return expiresAt <= expiresIn / 2 || expiresAt <= Duration.ofDays(3).seconds
    }

    public suspend fun refresh(account: Account)

    public suspend fun refreshIfNeeded(account: Account) {
        if (shouldRefresh(account)) {
            refresh(account)
        }
    }

    public suspend fun tryHandle(uri: URI): Boolean

    public fun canHandle(uri: URI): Boolean

    public suspend fun tryHandle(response: OAuth2Response): Boolean
}
