/*
 * Defines the analytics contract for recording events, setting changes, tool and project statuses
 * and performance dumps; enable and isEnabled govern collection, and forcedSending alone suspends.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.serialization.json.JsonObject

interface JetBrainsAnalytics {
  fun writeEventLog()
  val logFilePath: String
  val isEnabled: Boolean
  fun enable(enabled: Boolean)

  suspend fun forcedSending()

  /**
   * Callers may pass only group and event; data then defaults to an empty JSON object.
   */
  fun addEvent(group: String, event: String, data: JsonObject = JsonObject(emptyMap()), version: String = "")

  fun addSettingsStates(newSettings: SelfSettings, oldSettings: SelfSettings, forced: Boolean = false)

  fun addToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>)

  fun addProjectsStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)

  fun dumpPerformanceToLog(cpuOnly: Boolean = false, onQuit: Boolean = false)
}
