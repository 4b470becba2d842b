package com.jetbrains.toolbox.accounts.oauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parameters of an OAuth 2 authorization response (RFC 6749, section 4.1.2), and the redirect it came to. */
@Serializable
data class OAuth2Response(
    val code: String? = null,
    val state: String? = null,
    val error: String? = null,
    @SerialName("error_description") val errorDescription: String? = null,
    @SerialName("error_uri") val errorUri: String? = null,
    @SerialName("redirect_uri") val redirectUri: String? = null,
)
