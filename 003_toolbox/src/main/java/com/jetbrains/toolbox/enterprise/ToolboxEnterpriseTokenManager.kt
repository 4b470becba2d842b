/*
 * Adapts the generic TokenManager to enterprise accounts. A refreshed OAuth2 token is merged into
 * the stored secure token. Account state changes are not made in place: a new
 * ToolboxEnterpriseAccount is built from a copied userInfo and handed to updateFun. Keychain and
 * client pass straight to the base class, and serializer tells it how to store OauthSecureToken.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.OauthSecureToken
import com.jetbrains.toolbox.accounts.TokenManager
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.datamodel.OAuth2Token

import kotlinx.serialization.KSerializer

class ToolboxEnterpriseTokenManager(
    keychain: Keychain,
    client: CachedValue<out OAuth2Client>,
    private val updateFun: (ToolboxEnterpriseAccount) -> Unit
) : TokenManager<ToolboxEnterpriseAccount, OauthSecureToken>(
    keychain,
    client
) {
    override fun updateToken(oldToken: OauthSecureToken, newToken: OAuth2Token): OauthSecureToken {
        return oldToken.updateFrom(newToken)
    }

    /**
     * updateFun runs only when the flag actually changes, so repeated marks with the same value
     * publish nothing.
     */
    override fun markTokenExpired(account: ToolboxEnterpriseAccount, expired: Boolean) {
        if (account.userInfo.tokenExpired != expired) {
            val updateInfo = account.userInfo.copy(
                tokenExpired = expired
            )
            val updated = ToolboxEnterpriseAccount(account.provider, account.active, updateInfo)
            updateFun(updated)
        }
    }

    /**
     * Unlike markTokenExpired, this always publishes, even when the values are unchanged; a null
     * refreshExpiresIn replaces any earlier value.
     */
    override fun updateRefreshTimestamp(
        account: ToolboxEnterpriseAccount,
        lastRefreshedAt: Long,
        refreshExpiresIn: Long?
    ) {
        val updateInfo = account.userInfo.copy(
            lastRefreshedAt = lastRefreshedAt,
            refreshExpiresIn = refreshExpiresIn
        )
        updateFun(ToolboxEnterpriseAccount(account.provider, account.active, updateInfo))
    }

    override val serializer: KSerializer<OauthSecureToken>
        get() = OauthSecureToken.Companion.serializer()
}
