package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine scope that can run a final block to release resources.
 */
private interface ReleasingCoroutineScope : CoroutineScope {
  fun releaseFinally(finalizer: suspend () -> Unit)
}
