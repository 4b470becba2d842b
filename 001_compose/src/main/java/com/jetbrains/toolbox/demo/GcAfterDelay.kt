package com.jetbrains.toolbox.demo

import kotlinx.coroutines.delay

/**
 * Requests garbage collection, waits one second and requests it again.
 */
internal suspend fun gcAfterDelay() {
  System.gc()
  delay(1_000)
  System.gc()
}
