/*
 * Registers a hook so that cancelling the main progress also cancels the sub-progress.
 */
package com.jetbrains.toolbox

internal class PurgeOldVersionsCoroutine(
  private val progress: ActionProgress,
  private val subLifetime: ActionProgress
) {
  suspend fun execute() {
    progress.onCanceled {
      subLifetime.cancel()
    }
  }
}
