/*
 * Hands the given feed item straight to the handler's onApplicationRefresh.
 */
package com.jetbrains.toolbox

suspend fun ApplicationHandler.refreshSavedChannelSettings(localItem: LocalFeedItem) {
    onApplicationRefresh(localItem)
}
