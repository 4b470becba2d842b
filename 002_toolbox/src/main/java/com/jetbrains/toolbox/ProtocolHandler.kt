package com.jetbrains.toolbox

import java.net.URI

/** Handles the links of the application's URL scheme that it can handle. */
interface ProtocolHandler {
    fun canHandle(uri: URI): Boolean

    suspend fun handle(uri: URI)
}
