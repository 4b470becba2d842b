package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

/** What is stored about a signed-in user; each account provider has its own kind. */
@Serializable
sealed class UserInfo {
    abstract val id: String
    abstract val tokenExpired: Boolean

    /** When the tokens were last refreshed (epoch seconds). */
    abstract val lastRefreshedAt: Long?

    /** Lifetime of the refresh token (seconds). */
    abstract val refreshExpiresIn: Long?
    abstract val fullName: String
}
