/*
 * Passes an install result and the actual item to a handler's change callback.
 */
package com.jetbrains.toolbox

internal class DowngradeApplicationHandler(
  private val installResult: LocalFeedItem,
  private val actualItem: LocalFeedItem
) {
  suspend fun execute(handler: ApplicationHandler) {
    handler.onApplicationChanged(installResult, actualItem)
  }
}
