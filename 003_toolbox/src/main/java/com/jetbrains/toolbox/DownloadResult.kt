package com.jetbrains.toolbox

import java.io.File

/** The outcome of a [DownloadSession] request. */
sealed class DownloadResult {
    data class Downloaded(
        val file: File?,
        val lastModified: String?,
        val etag: String?,
        val redirectUrl: String?,
        val contentType: String?,
        val size: Long,
    ) : DownloadResult()

    data class Failed(val error: String) : DownloadResult()

    /** No connection to the server (or to the proxy) could be made. */
    data class NotConnected(val error: String) : DownloadResult() {
        /** True when the proxy refused the request for want of credentials (OkHttp's message, or a 407 status). */
        fun isProxyAuthenticationError(): Boolean =
            error.contains("407") || error.contains("authenticate with proxy", ignoreCase = true)
    }

    object NotModified : DownloadResult() {
        override fun toString(): String = "NotModified"
    }

    object Cancelled : DownloadResult() {
        override fun toString(): String = "Cancelled"
    }
}
