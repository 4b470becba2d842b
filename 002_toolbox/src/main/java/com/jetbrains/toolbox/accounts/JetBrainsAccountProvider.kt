package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadSession
import kotlinx.coroutines.CoroutineScope

/** The provider of the main user account. */
interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount>, CoroutineScope {
    suspend fun getToken(session: DownloadSession, account: JetBrainsAccount, forceRenew: Boolean = false): SecureAccountToken

    /** Makes [account] the primary one. */
    suspend fun switchAccount(account: Account)

    /** Stops waiting for the login in the browser. */
    fun cancelLogin()

    /** The address to sign in by hand, when the browser can't hand the login back. */
    suspend fun getManualAuthUrl(): String?
}
