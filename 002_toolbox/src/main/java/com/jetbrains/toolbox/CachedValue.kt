/*
 * Caches a suspend-computed value for a time-to-live, eight hours by default, and recomputes it on
 * await after expiry; the mutex lets one caller compute while the others wait.
 */
package com.jetbrains.toolbox

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CachedValue<T>(private val TTL : Duration = Duration.ofHours(8), private val computeValue : suspend () -> T) {
  private val mutex = Mutex()

  private var lastUpdated = Instant.MIN
  private var value : T? = null

  suspend fun await() = getOrCompute()

  private suspend fun getOrCompute() : T = mutex.withLock {
    value?.let {
      if (lastUpdated.plus(TTL) > Instant.now()) {
        return it
      }
    }
    // Cleared first, so a computation that throws leaves nothing cached.
    value = null
    val result = computeValue()
    lastUpdated = Instant.now()
    value = result
    return result
  }
}
