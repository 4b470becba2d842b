package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccount
import kotlinx.coroutines.CoroutineScope

/** The provider of the account of the organization's server. */
interface ToolboxEnterpriseAccountProvider : AccountProvider<ToolboxEnterpriseAccount>, CoroutineScope {
    suspend fun getToken(session: DownloadSession, account: ToolboxEnterpriseAccount, forceRenew: Boolean = false): SecureAccountToken
}
