package com.jetbrains.toolbox.accounts

import java.time.Duration
import java.time.Instant

/** The tokens of an account, kept in the keychain. */
abstract class SecureAccountToken {
    abstract val accessToken: String
    abstract val refreshToken: String
    abstract val tokenType: String

    /** When the access token expires (epoch seconds). */
    abstract val expiresAt: Long

    /** Value of the Authorization header for requests made with this token. */
    abstract val authorizationHeader: String

    /** True when the access token has expired or expires within a minute. */
    fun isExpiredOrAlmostExpired(): Boolean =
        expiresAt - Instant.now().epochSecond <= Duration.ofMinutes(1).seconds
}
