package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator

/**
 * Where a feed is downloaded from, and the account that authorizes the download (null: none).
 * A preview feed is offered only to signed-in users, so a refusal of it is no error.
 */
data class FeedLocation(
    val url: String,
    val authenticator: Authenticator? = null,
    val isPreview: Boolean = false,
) {
    val shouldSkipUpdateWhenUnauthorized: Boolean
        get() = isPreview
}
