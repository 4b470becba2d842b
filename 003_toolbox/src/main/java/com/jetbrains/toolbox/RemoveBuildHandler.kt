/*
 * Reports one item's removal to the handler passed to execute.
 */
package com.jetbrains.toolbox

internal class RemoveBuildHandler(private val item: LocalFeedItem) {
  suspend fun execute(handler: ApplicationHandler) {
    handler.onApplicationRemoved(item)
  }
}
