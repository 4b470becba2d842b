package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadSession
import kotlinx.coroutines.CoroutineScope

/** The provider of the main user account. */
interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount>, CoroutineScope {
    suspend fun getToken(session: DownloadSession, account: JetBrainsAccount, forceRenew: Boolean = false): SecureAccountToken

    /** Makes [account] the primary one. */
    suspend fun switchAccount(account: Account)
}
