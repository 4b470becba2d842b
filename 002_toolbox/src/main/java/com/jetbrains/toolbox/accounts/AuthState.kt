package com.jetbrains.toolbox.accounts

/** Where an account provider stands in signing in. */
enum class AuthState {
    INITIALIZING,
    IDLE,
    OPENED_BROWSER,
    LOGGED_IN,
    EXPIRED,
}
