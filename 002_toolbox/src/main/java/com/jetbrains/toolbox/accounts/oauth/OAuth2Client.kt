package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.datamodel.OAuth2Token

/** Client side of an OAuth 2 authorization-code flow. */
interface OAuth2Client {
    /** The address to open in the browser to sign in. */
    fun getAuthUrl(): String

    /** Exchanges the code of [response] for tokens. */
    suspend fun getAccessToken(session: DownloadSession, response: OAuth2Response): OAuth2Token

    /** Gets new tokens with [refreshToken]. */
    suspend fun getRefreshToken(session: DownloadSession, refreshToken: String): OAuth2Token
}
