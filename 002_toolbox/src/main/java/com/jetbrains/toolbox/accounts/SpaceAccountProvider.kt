package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadSession
import kotlinx.coroutines.CoroutineScope

/** The provider of the accounts of one Space instance. */
interface SpaceAccountProvider : AccountProvider<SpaceAccount>, CoroutineScope {
    suspend fun getToken(session: DownloadSession, account: SpaceAccount, forceRenew: Boolean = false): SecureAccountToken
}
