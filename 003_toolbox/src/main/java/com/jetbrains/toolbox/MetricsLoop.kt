/*
 * Waits five seconds, then loops forever. Each round records states, performance and baseline
 * metrics, sends them in the background, sleeps five minutes, and sends a heartbeat.
 */
package com.jetbrains.toolbox

import java.time.Duration

import kotlinx.coroutines.delay

internal suspend fun JetBrainsAnalyticsImpl.runMetricsLoop() {
  delay(Duration.ofSeconds(5).toMillis())

  while (true) {
    dumpStates()
    dumpPerformance()
    addBaselineMetrics()

    sendMetricsInBackground()

    delay(Duration.ofMinutes(5).toMillis())

    heartbeat()
  }
}
