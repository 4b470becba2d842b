/*
 * Forwards both feed items, previous first, to the handler's onApplicationChanged.
 */
package com.jetbrains.toolbox

suspend fun ApplicationHandler.applicationChangedOnRollback(prevActual: LocalFeedItem, actualItem: LocalFeedItem) {
    onApplicationChanged(prevActual, actualItem)
}
