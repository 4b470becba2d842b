/*
 * Hands the given feed item straight to the handler's onApplicationRemoved.
 */
package com.jetbrains.toolbox

suspend fun ApplicationHandler.removeCleanedUpApplication(item: LocalFeedItem) {
    onApplicationRemoved(item)
}
