package com.jetbrains.toolbox

private class RemoveBuildHandler(private val item: LocalFeedItem) {
  suspend fun execute(handler: ApplicationHandler) {
    handler.onApplicationRemoved(item)
  }
}
