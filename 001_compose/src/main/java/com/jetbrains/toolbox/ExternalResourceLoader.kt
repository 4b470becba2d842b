package com.jetbrains.toolbox

/** Loads the resources (images) that the shown HTML refers to. */
interface ExternalResourceLoader {
    suspend fun load(url: String): ByteArray
}
