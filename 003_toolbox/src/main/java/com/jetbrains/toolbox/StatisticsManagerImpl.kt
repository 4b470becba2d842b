/*
 * Records usage analytics by forwarding events, tool and project statuses, settings changes and
 * performance data to JetBrainsAnalytics. When it is constructed, it starts a coroutine on its own
 * IO scope that watches the settings flow and keeps the analytics on/off state in step with the
 * statistics setting. Each event method builds a key/value payload, either as EventData pairs or
 * with buildJsonObject, and passes it through one of the two event overloads, which both end in
 * addEvent with the event's group id and id. The payload keys and values come from the STRINGS
 * table, which the companion object decodes once, when the class is loaded.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.Counters.Performance
import com.jetbrains.toolbox.analytics.Counters.ToolAction
import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.States.Common
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.toJsonNode
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class StatisticsManagerImpl(
  internal val osIntegrationManager: OSIntegrationManager,
  settingsManager: SettingsManager,
  private val jetBrainsAnalytics: JetBrainsAnalytics,
): StatisticsManager {

  /**
   * SupervisorJob keeps a failure in one launched child from cancelling the scope or the other
   * children, and Dispatchers.IO runs them off the caller's thread.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

  init {
    launch {
      settingsManager.settings.collect {
        it.statistics.enabled.apply {
          // The settings flow emits for any settings change, so enable is called only when the
          // statistics flag actually differs from the current analytics state.
          if (jetBrainsAnalytics.isEnabled != this) {
            jetBrainsAnalytics.enable(this)
          }
        }
      }
    }
  }


  /**
   * writeEventLog runs first, so what it puts on disk already exists when forcedSending is
   * invoked.
   */
  override suspend fun forcedDumpJBAnalytics() {
    jetBrainsAnalytics.writeEventLog()
    jetBrainsAnalytics.forcedSending()
  }

  /**
   * Writes event log to the disk and opens this log file
   */
  override suspend fun openEventLog() {
    jetBrainsAnalytics.writeEventLog();
    // The path is read after the log has been written, through eventLogPath, which asks
    // jetBrainsAnalytics again on each access.
    osIntegrationManager.openEventLog(eventLogPath)
  }

  override fun event(event: Event, data: JsonObject) {
    jetBrainsAnalytics.addEvent(event.group.id, event.id, data)
  }

  /**
   * EventData is wrapped in a JsonObject here, so both overloads reach addEvent with the same
   * shape of data.
   */
  override fun event(event: Event, data: EventData) {
    jetBrainsAnalytics.addEvent(event.group.id, event.id, JsonObject(data.data))
  }

  /**
   * Writes performance data to log
   */
  fun dumpPerformanceToLog(cpuOnly: Boolean = false, onQuit: Boolean = false) {
    jetBrainsAnalytics.dumpPerformanceToLog(cpuOnly, onQuit)
  }

  val eventLogPath: String
    get() = jetBrainsAnalytics.logFilePath

  /*
    Additional event-methods
  */

  fun event_ManualCheckForUpdates() {
  }

  fun event_activateToolboxWindow() {
    event(Performance.WindowActivated, EventData.empty)
  }

  fun event_deactivateToolboxWindow() {
    event(Performance.WindowDeactivated, EventData.empty)
  }

  fun event_SkipUpdate(tool: String, fromBuild: String, toBuild: String) {
    event(
      ToolAction.SkipUpdate, EventData(
        STRINGS[15] to tool,
        STRINGS[48] to fromBuild,
        STRINGS[3] to toBuild
      )
    )
  }

  fun event_UpdateTool(
    stage: String,
    id: String,
    tool: String,
    fromBuild: String,
    toBuild: String,
    result: String? = null,
    isUpdateAll: Boolean = false,
    isAutoUpdate: Boolean = false,
    patch: String? = null,
  ) {
    // Optional fields such as result and patch are added only when non-null, so a missing value
    // leaves the key out instead of storing null.
    event(ToolAction.Update, buildJsonObject {
      put(STRINGS[42], id)

      put(STRINGS[15], tool)

      put(STRINGS[45], stage)

      put(STRINGS[48], fromBuild)

      put(STRINGS[3], toBuild)

      // The flags are stored as one of two STRINGS values, not as JSON booleans; isUpdateAll uses
      // the pair 29/33, while isAutoUpdate uses 12/2.
      put(STRINGS[47], if (isUpdateAll) {
        STRINGS[29]
      } else {
        STRINGS[33]
      })

      put(STRINGS[1], if (isAutoUpdate) {
        STRINGS[12]
      } else {
        STRINGS[2]
      })
      if (result != null) {
        put(STRINGS[31], result.toJsonNode())
      }
      if (patch != null) {
        put(STRINGS[25], patch.toJsonNode())
      }

    })
  }

  fun event_UpdateLocalTool(
    stage: String,
    id: String,
    tool: String,
    oldBuild: String,
    newBuild: String,
    isUpdateAll: Boolean,
    result: String? = null,
  ) {
    // A local tool update is recorded as a Reinstall event, with its own build keys (7 and 37) in
    // place of the 48/3 pair used by event_UpdateTool.
    event(ToolAction.Reinstall, buildJsonObject {
      put(STRINGS[42], id)
      put(STRINGS[15], tool)
      put(STRINGS[45], stage)
      put(STRINGS[7], oldBuild)
      put(STRINGS[37], newBuild)
      put(STRINGS[13], if (isUpdateAll) {
        STRINGS[12]
      } else {
        STRINGS[2]
      })
      if (result != null) {
        put(STRINGS[31], result.toJsonNode())
      }
    })
  }

  /**
   * The tool key gets the fixed STRINGS[43], and the from-build is always Build.version, the build
   * that is running now.
   */
  fun event_UpdateSelf(stage: String, id: String, build: String, result: String? = null, isAutoUpdate: Boolean = false) {
    event(ToolAction.Update, buildJsonObject {
      put(STRINGS[42], id)

      put(STRINGS[15], STRINGS[43])

      put(STRINGS[45], stage)

      put(STRINGS[50], if (isAutoUpdate) {
        STRINGS[12]
      } else {
        STRINGS[2]
      })

      put(STRINGS[48], Build.version)

      put(STRINGS[3], build)

      if (result != null) {
        put(STRINGS[31], result.toJsonNode())
      }

    })
  }

  fun event_DowngradeTool(stage: String, id: String, tool: String, fromBuild: String, toBuild: String, result: String? = null) {
    // Downgrade uses a key set of its own: 18 for the tool, 26 and 9 for the builds, and 28 for
    // the result.
    event(ToolAction.Downgrade, buildJsonObject {
      put(STRINGS[42], id)
      put(STRINGS[18], tool)
      put(STRINGS[45], stage)
      put(STRINGS[26], fromBuild)
      put(STRINGS[9], toBuild)
      if (result != null) {
        put(STRINGS[28], result.toJsonNode())
      }
    })
  }

  fun event_InstallTool(stage: String, id: String, tool: String, build: String, result: String? = null) {
    event(ToolAction.Install, buildJsonObject {
      put(STRINGS[42], id)

      put(STRINGS[15], tool)

      put(STRINGS[45], stage)
      put(STRINGS[6], build)
      if (result != null) {
        put(STRINGS[31], result.toJsonNode())
      }
    })
  }

  fun event_UninstallTool(tool: String, build: String, result: String, manuallyInstalled: Boolean) {
    // result is required here, and manuallyInstalled goes in as a Boolean pair value, unlike the
    // string-coded flags in the buildJsonObject methods.
    event(ToolAction.Uninstall, EventData(
      STRINGS[15] to tool,
      STRINGS[6] to build,
      STRINGS[16] to result,
      STRINGS[30] to manuallyInstalled
    ))
  }

  fun event_RollbackTool(tool: String, fromBuild: String, toBuild: String, result: String) {
    event(ToolAction.Rollback, EventData(
      STRINGS[15] to tool,
      STRINGS[16] to result,
      STRINGS[48] to fromBuild,
      STRINGS[3] to toBuild
    ))
  }

  /**
   * The caller chooses which Event is recorded; the host and the success flag are always included,
   * and action and protocol only when they are non-null.
   */
  fun event_ExtensionUsage(host: String, event: Event, protocol: String?, action: String?, isSuccessful: Boolean) {
    event(event, buildJsonObject {
      put(STRINGS[22], host)
      put(STRINGS[14], if (isSuccessful) {
        STRINGS[12]
      } else {
        STRINGS[2]
      })
      if (action != null) {
        put(STRINGS[8], action.toJsonNode())
      }

      if (protocol != null) {
        put(STRINGS[32], protocol.toJsonNode())
      }

    })
  }

  fun event_ToolsStatuses(localEntries: List<ApplicationManagerModelLocalEntry>) {
    jetBrainsAnalytics.addToolsStatuses(localEntries)
  }

  override fun reportProjectStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>) {
    jetBrainsAnalytics.addProjectsStatuses(projectEntries)
  }

  fun onSettingsChange(newSettings: SelfSettings, oldSettings: SelfSettings) {
    jetBrainsAnalytics.addSettingsStates(newSettings, oldSettings)
  }

  fun event_FleetAvailable(remoteEntries: List<ApplicationManagerModelRemoteEntry>) {
    // any stops at the first match, so at most one FleetAvailable event is posted per call however
    // many entries match, and an empty list posts none.
    if (remoteEntries.any {
      it.applicationType == STRINGS[51]
    }) {
      event(Common.FleetAvailable, EventData.empty)
    }
  }

  private companion object {
    // Event keys and values, kept in encoded form and decoded when the class is loaded
    private val STRINGS: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      // The two segments are appended in order, so the indices of the second segment follow
      // straight after those of the first; 55 is only the starting capacity.
      val strings = ArrayList<String>(55)
      decodeSegment("", 12, 54, strings)
      decodeSegment("", 7, 83, strings)
      return strings.toTypedArray()
    }

    // Each chunk after the first is preceded by a char holding its length
    private fun decodeSegment(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
      // The first chunk has a fixed length; after it, each chunk's length is the code of the char
      // just before it. For example, with firstLength 12, if packed[12].code is 5, the next chunk
      // is the chars at 13..17.
      var length = firstLength
      var start = 0
      while (true) {
        out.add(decodeChars(key, toMaskedChars(packed.substring(start, start + length))))
        start += length
        // Decoding stops once start reaches the end of packed, so the last chunk must end exactly
        // on the string's final char.
        if (start >= packed.length) {
          return
        }
        length = packed[start].code
        start++
      }
    }

    private fun toMaskedChars(text: String): CharArray {
      val chars = text.toCharArray()
      // Only a chunk shorter than two chars gets its first char XORed with 0x36 before the main
      // decoding.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x36).toChar()
      }
      return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every 7 positions; at index 8, 8 % 7 = 1 selects 81, so that char is
        // XORed with key xor 81.
        val mask = when (index % 7) {
          0 -> 125
          1 -> 81
          2 -> 113
          3 -> 55
          4 -> 43
          5 -> 85
          else -> 54
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // intern returns the shared canonical instance, so equal decoded strings are one object.
      return String(chars).intern()
    }
  }

}
