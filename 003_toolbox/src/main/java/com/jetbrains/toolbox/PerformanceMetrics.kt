/*
 * Contract for refreshing performance data, optionally CPU only, exporting memory or CPU snapshots
 * as nullable events, and logging.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.EventData

interface PerformanceMetrics {
  fun updatePerformanceData(cpuOnly: Boolean = false)

  fun dumpMemory(): EventData?

  fun dumpCpuPerformance(): EventData?

  fun logMetrics()
}
