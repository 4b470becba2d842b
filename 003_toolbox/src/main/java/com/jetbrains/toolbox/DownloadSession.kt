package com.jetbrains.toolbox

import java.io.File
import kotlinx.serialization.json.JsonObject

/**
 * One HTTP session of the [DownloadManager]: requests of a session share its client settings
 * (proxy, trusted certificates, cache).
 */
interface DownloadSession {
    /** Posts [query] as a form. */
    suspend fun post(url: String, lastModified: String?, query: Map<String, String>, authorization: String? = null): Pair<DownloadResult, ByteArray>

    /** Posts [json] as the request body. */
    suspend fun post(url: String, lastModified: String?, json: JsonObject): Pair<DownloadResult, ByteArray>

    /** Gets [url] into memory; [lastModified] makes it a conditional request. */
    suspend fun getAsync(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ActionProgress?,
        authorization: String? = null,
        suppressAuthorizationError: Boolean = false,
        /** False: ask the server even when the HTTP cache holds an answer. */
        useCache: Boolean = true,
    ): Pair<DownloadResult, ByteArray>

    /** Downloads [url] into [targetFile], resuming a partial file; [exactSize] is -1 when unknown. */
    suspend fun getFile(url: String, targetFile: File, exactSize: Long, progress: ActionProgress, authorization: String? = null): DownloadResult
}
