package com.jetbrains.toolbox.datamodel

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** Response of an OAuth 2 token endpoint (RFC 6749, section 5.1; id_token from OpenID Connect). */
@Serializable
data class OAuth2Token(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    val scope: String? = null,
    @SerialName("token_type") val tokenType: String? = null,
    /** Lifetime of the access token, in seconds. */
    @SerialName("expires_in") val expiresIn: Long? = null,
    /** Lifetime of the refresh token, in seconds. */
    @SerialName("refresh_expires_in") val refreshExpiresIn: Long? = null,
) {
    /** When this response was received (epoch seconds). */
    @Transient
    val receivedAt: Long = Instant.now().epochSecond

    /** When the access token expires (epoch seconds); null when the server gave no lifetime. */
    val expiresAt: Long? get() = expiresIn?.let { receivedAt + it }
}
