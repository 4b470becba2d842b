package com.jetbrains.toolbox

private class DowngradeApplicationHandler(
  private val installResult: LocalFeedItem,
  private val actualItem: LocalFeedItem
) {
  suspend fun execute(handler: ApplicationHandler) {
    handler.onApplicationChanged(installResult, actualItem)
  }
}
