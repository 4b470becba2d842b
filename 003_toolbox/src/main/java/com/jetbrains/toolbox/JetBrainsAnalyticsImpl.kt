/*
 * Collects analytics events and states, checks them against per-group whitelist rules, appends
 * them as JSON lines to a local log file, and periodically posts them in chunks to a remote
 * endpoint. Construction opens the log, applies the enabled setting, loads a bundled whitelist,
 * and launches background coroutines. Every add call builds a datamodel Event and passes it
 * through validateEvent, which drops unknown groups or ids and strips rejected fields; addRawEvent
 * then writes it under myEventLogLock, but only while enabled. Sending first refreshes a daily
 * cached remote document that supplies the endpoint url, a percentage-based permission and a newer
 * whitelist. getMetrics then re-reads and re-validates the log, and sendMetrics posts it, records
 * the payload and truncates the log.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.States
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.BuildRange
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.Chunk
import com.jetbrains.toolbox.datamodel.CommonEvent
import com.jetbrains.toolbox.datamodel.Metrics
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.Rules
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.datamodel.Whitelist
import com.jetbrains.toolbox.datamodel.json
import com.jetbrains.toolbox.datamodel.objectFromString
import com.jetbrains.toolbox.datamodel.toJsonNode
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.toArray
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.datamodel.jsonArray

import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.Optional
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext
import kotlin.math.absoluteValue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Serves as its own CoroutineScope on a bare Job, so each launch names Dispatchers.IO explicitly;
 * the dump timestamps, locks and whitelist state below are shared by the init coroutines and
 * callers on other threads.
 */
class JetBrainsAnalyticsImpl(
  private val deviceId: String,
  override val logFilePath: String,
  sentEventsFile: String,
  private val progressManager: ProgressManager,
  private val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
  private val storageManager: StorageManagerImpl,
  private val performanceMetrics: PerformanceMetrics,
) : JetBrainsAnalytics, CoroutineScope {
  companion object {
    // Encoded string tables, decoded once when the class is loaded
    private val STRINGS = decodeStrings(
      131,
      arrayOf("", ""),
      charArrayOf('\u001e', '\u0007'),
      intArrayOf(67, 82),
      0x6c,
      intArrayOf(56, 105, 2, 95, 119, 67, 108),
    )
    private val COMPANION_STRINGS = decodeStrings(
      33,
      arrayOf("", ""),
      charArrayOf('\u0007', '\u0005'),
      intArrayOf(88, 61),
      0x38,
      intArrayOf(54, 89, 110, 24, 54, 20, 56),
    )

    /**
     * A UUID string is 36 characters in 8-4-4-4-12 form, so substring(24, 36) keeps its final 12
     * hex digits; being in the companion, one id is shared by every instance for the process
     * lifetime.
     */
    val sessionId = UUID.randomUUID().toString().substring(0b11000, 0b100100)

    // Each part holds length-prefixed chunks; the first chunk's length is given separately
    private fun decodeStrings(
      size: Int,
      parts: Array<String>,
      firstLengths: CharArray,
      keys: IntArray,
      shortMask: Int,
      rotation: IntArray,
    ): Array<String> {
      // Output slots are filled in order across all parts, so index keeps counting from one part
      // to the next rather than restarting.
      val table = arrayOfNulls<String>(size)
      var index = 0
      for (part in parts.indices) {
        val encoded = parts[part]
        // Only the first chunk's length comes from firstLengths; every later chunk is preceded by
        // one character holding its own length, read at the end of the loop.
        var length = firstLengths[part].code
        var position = 0
        while (true) {
          val chars = encoded.substring(position, position + length).toCharArray()
          // Single-character chunks get an extra XOR with shortMask before the general
          // per-position key is applied.
          if (chars.size < 2) {
            chars[0] = (chars[0].code xor shortMask).toChar()
          }
          for (j in chars.indices) {
            // The key for each character combines the part's key with a seven-entry rotation
            // indexed by position within the chunk, so position 7 reuses the value for position 0.
            chars[j] = (chars[j].code xor (keys[part] xor rotation[j % 7])).toChar()
          }
          // Interning makes equal decoded strings share one instance.
          table[index++] = String(chars).intern()
          position += length
          if (position >= encoded.length) {
            break
          }
          length = encoded[position].code
          position++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    /**
     * Missing rules on either side fall back to the other, and both missing gives an empty Rules.
     * When both exist, id lists are concatenated and JSON objects are merged with Map plus, so r2
     * wins on a shared key: enums {a:[x]} and {a:[y]} merge to {a:[y]}. Callers pass group rules
     * first and global rules second, so global entries override.
     */
    fun mergeRules(r1: Rules?, r2: Rules?): Rules {
      return (when {
        r1 == null && r2 == null -> Rules()
        r1 == null -> r2!!
        r2 == null -> r1
        else -> {
          Rules(
            eventId = r1.eventId + r2.eventId,
            eventData = json(r1.eventData + r2.eventData),
            enums = json(r1.enums + r2.enums),
            regexps = json(r1.regexps + r2.regexps),
          )
        }
      })
    }

    /**
     * Both bounds are inclusive and a null upper bound means open-ended: me 2.1 with from 2.0 and
     * to null passes.
     */
    private fun checkBuildRange(me: Version, from: Version, to: Version?) =
      me >= from && (to?.let { it >= me } ?: true)

    private fun Version.toMajorVersion() = Version(this.majorVersion())

    /**
     * An exact range match is tried first; only snapshot builds get a second chance with all three
     * versions reduced to their majorVersion form.
     */
    private fun checkBuildRange(me: Version, range: BuildRange, isSnapshot: Boolean): Boolean {

      val from = Version(range.from)
      val to = range.to?.let(::Version)

      if (checkBuildRange(me, from, to)) {
        return true
      }
      else if (!isSnapshot) {
        return false
      }

      return checkBuildRange(me.toMajorVersion(), from.toMajorVersion(), to?.toMajorVersion())
    }

    /**
     * Matches the running Build.version against any range; an empty list returns false, so a group
     * without build ranges is never kept.
     */
    fun checkBuildRange(ranges: List<BuildRange>): Boolean {
      val version = Version(Build.version)
      return ranges.any { checkBuildRange(version, it, Build.isSNAPSHOT) }
    }

    /**
     * Decodes the bytes as UTF-8 text, parses them into a JSON object, then maps that onto
     * Whitelist using SelfSettings.parser.
     */
    fun parseWhiteList(data: ByteArray): Whitelist =
      SelfSettings.parser.decodeFromJsonElement(Whitelist.serializer(), String(data, Charsets.UTF_8).objectFromString())

    /**
     * Drops groups whose build ranges miss this build; with associate, a later group with a
     * duplicate id replaces an earlier one.
     */
    fun processWhitelist(whitelist: Whitelist): Map<String, Rules> =
      whitelist.groups.filter { checkBuildRange(it.builds) }.associate {
        it.id to it.rules
      }

    /**
     * Each regexps entry replaces a marker followed by its key with that entry's pattern, and the
     * substitutions run in iteration order. A rule that still contains the checked token
     * afterwards is rejected without matching. Otherwise the whole value must match, since
     * Regex.matches does not accept partial hits.
     */
    fun matchesRegexps(value: String, rule: String, regexps: JsonObject): Boolean {
      var replacedRule = rule
      for (entry in regexps) {
        replacedRule = replacedRule.replace("${COMPANION_STRINGS[18]}${entry.key}", entry.value.asString())
      }

      if (replacedRule.contains(COMPANION_STRINGS[13])) {
        return false
      }

      return replacedRule.toRegex().matches(value)
    }

    /**
     * Tries each validation step in order and returns true on the first success, or false if none
     * succeed, including when values is empty.
     */
    private fun isValueAllowed(value: String, values: List<String>, enums: JsonObject, regexps: JsonObject): Boolean {
      for (nextValidationStep in values) {
        if (value == nextValidationStep) {
          return true
        }

        // Inline list of allowed values
        if (nextValidationStep.startsWith(COMPANION_STRINGS[19])) {
          // The text between the six-character prefix and the final character is split into the
          // inline items.
          val localEnums = nextValidationStep.substring(6, nextValidationStep.length - 1).split("")
          for (it in localEnums) {
            if (value == it) {
              return true
            }
            if (it.contains(COMPANION_STRINGS[9]) && matchesRegexps(value, it, regexps)) {
              return true
            }
          }
          // An inline-list step never falls through to the regex or named-enum checks below.
          continue
        }

        // Steps containing the regex marker are treated as patterns once exact equality has
        // failed.
        if (nextValidationStep.contains(COMPANION_STRINGS[18]) && matchesRegexps(value, nextValidationStep, regexps)) {
          return true
        }

        // Values of a named enum
        val localEnums = if (nextValidationStep.startsWith(COMPANION_STRINGS[24]))
          // Two prefix forms name an enum: one is stripped by dropping five characters, the other
          // by cutting six characters and the closing one. Any other step yields an empty array,
          // so nothing more is checked for it.
          enums[nextValidationStep.drop(5)].toArray()
        else if (nextValidationStep.startsWith(COMPANION_STRINGS[2]))
          enums[nextValidationStep.substring(6, nextValidationStep.length - 1)].toArray()
        else
          jsonArray()

        for (element in localEnums) {
          val validationEnumsStep = element.asString()
          if (value == validationEnumsStep) {
            return true
          }
          if (validationEnumsStep.contains(COMPANION_STRINGS[18]) && matchesRegexps(value, validationEnumsStep, regexps)) {
            return true
          }
        }
      }

      return false
    }

    /**
     * Collects a key and reason pair for every rejected field, in data order; an empty data map
     * gives an empty list. A rule that is missing or not a JSON array counts as having no allowed
     * values, so that field is always rejected, with a different reason than a value that simply
     * failed validation.
     */
    fun disallowedEventDataFields(rules: Rules, eventData: EventData): List<Pair<String, String>> {
      val result = mutableListOf<Pair<String, String>>()
      for (entry in eventData.data) {
        val element = rules.eventData[entry.key]
        val validValues = if (element is JsonArray) element.toArray().map { it.asString() } else emptyList()

        if (validValues.isEmpty() || !isValueAllowed(entry.value.asString(), validValues, rules.enums, rules.regexps)) {
          val reason = if (validValues.isEmpty()) {
            COMPANION_STRINGS[11]
          }
          else {
            COMPANION_STRINGS[8] + entry.value.asString() + COMPANION_STRINGS[23]
          }
          result.add(entry.key to reason)
        }
      }
      return result
    }

    /**
     * Two fixed ids pass unconditionally, and an empty eventId list accepts any id; otherwise the
     * id is validated like a data value.
     */
    fun isEventIdAllowed(rules: Rules, id: String): Boolean {
      if (id == COMPANION_STRINGS[5] || id == COMPANION_STRINGS[10]) {
        return true
      }
      if (rules.eventId.isEmpty()) {
        return true
      }

      return isValueAllowed(id, rules.eventId, rules.enums, rules.regexps)
    }

    /**
     * Buckets by truncated units: under 1 minute, under 10 minutes, under 6 hours, under 1 day,
     * under 7 days, then everything longer. For example, 3 hours gives toMinutes 180 (not under
     * 10) and toHours 3 (under 6), so the third bucket.
     */
    fun Duration.uptimeTypes(): String {
      return when {
        toMinutes() == 0L -> COMPANION_STRINGS[20]
        toMinutes() < 10 -> COMPANION_STRINGS[32]
        toHours() < 6 -> COMPANION_STRINGS[30]
        toDays() == 0L -> COMPANION_STRINGS[6]
        toDays() < 7 -> COMPANION_STRINGS[29]
        else -> COMPANION_STRINGS[15]
      }
    }
  }

  /**
   * Null until initLogFile succeeds; every read, write and swap of it happens under
   * myEventLogLock.
   */
  private var eventLogFile: BufferedWriter? = null
  private val sentEvents = File(sentEventsFile)

  /**
   * Changed only through enable, which also emits baseline states and truncates the log.
   */
  override var isEnabled: Boolean = false
    private set

  /**
   * Endpoint used by sendMetrics, filled only by processFUSAssistant.
   */
  private var url = ""
  /**
   * These two, plus lastProcessedWhitelistHash, are replaced together whenever a whitelist is
   * applied.
   */
  private var allowedGroups = mapOf<String, Rules>()
  private var globalRules = Rules()

  /**
   * Set to true only in processFUSAssistant, and cleared by any failure to download or read the
   * remote document or whitelist.
   */
  private var myIsSendingPermitted = false

  /**
   * Starting at EPOCH makes the first interval check pass right away.
   */
  private var myHeartbeatDumpedAt = Instant.EPOCH
  private var myStateDumpedAt = Instant.EPOCH
  private var myToolsStatesDumpedAt = Instant.EPOCH
  /**
   * Application directories already reported in the current 24-hour window, so each tool is
   * reported once per window.
   */
  private var myToolsDumped = mutableSetOf<String>()
  private var myProjectsStatesDumpedAt = Instant.EPOCH
  private var myPerformanceDumpedToLogAt = Instant.EPOCH
  private var myBaselineDumpedAt = Instant.EPOCH
  private var myLastSendAt = Instant.EPOCH

  private val myStartTime = Instant.now()

  private val myEventLogLock = ReentrantLock()
  private val myAnalyticsLock = ReentrantLock()

  private var lastProcessedWhitelistHash = 0

  /**
   * The loader downloads the remote document and, when one arrives, applies it through
   * processFUSAssistant as a side effect; the one-day Duration is passed to CachedValue.
   */
  private val fusAssistant: CachedValue<Optional<Document>> = CachedValue(Duration.ofDays(1)) {
    downloadFUSAssistant().also { document ->
      if (document.isPresent) {
        processFUSAssistant(document.get())
      }
    }
  }

  override val coroutineContext: CoroutineContext = Job()

  init {
    try {
      // The log file is opened first because enable may write baseline events to it.
      initLogFile()
      enable(settingsManager.settings.value.statistics.enabled)
      // The bundled whitelist bytes are hashed so an identical remote copy later skips reparsing.
      val whiteListContent = javaClass.getResourceAsStream(STRINGS[41]).readAllBytes()
      val whitelist = parseWhiteList(whiteListContent)
      allowedGroups = processWhitelist(whitelist)
      globalRules = whitelist.rules ?: Rules()
      lastProcessedWhitelistHash = whiteListContent.contentHashCode()
    }
    catch (e: Throwable) {
      // Any failure is logged rather than thrown, leaving the object built but possibly without a
      // log file or whitelist rules.
      Logger.error(e, STRINGS[2])
    }
    // Dumping states, the heartbeat and the first send attempt run in this order in one coroutine,
    // so the initial states are already logged when the send reads the file.
    launch(Dispatchers.IO) {
      dumpStates()
      heartbeat()
      sendMetricsInBackground()
    }
    launch(Dispatchers.IO) { runMetricsLoop() }
  }

  /**
   * Maximum number of events placed in one Chunk by getMetrics.
   */
  private val EVENTS_CHUNK_SIZE = 200

  internal suspend fun sendMetricsInBackground() {
    // Throttles sends to one per hour after the last completed send; a call at 10:30 after a send
    // at 10:00 returns immediately.
    if (!Instant.now().isAfter(myLastSendAt.plus(Duration.ofHours(1)))) {
      return
    }

    // Refreshing the remote document first sets url, permission and rules before the log is
    // re-read.
    fusAssistant.await()
    // Flushing first makes buffered events visible to getEvents, which reads the file from disk.
    writeEventLog()
    getMetrics()?.let {
      // Without permission nothing is sent, but the log file is still reset
      if (myIsSendingPermitted && isEnabled) {
        sendMetrics(it)
      }
      resetLogFile()
    }
  }

  /**
   * Pushes buffered events to disk without closing the writer.
   */
  override fun writeEventLog() {
    myEventLogLock.withLock {
      eventLogFile?.flush()
    }
  }

  override fun enable(enabled: Boolean) {
    myAnalyticsLock.withLock {
      // The flag is raised before baseline metrics are added because addRawEvent discards anything
      // written while disabled.
      if (!isEnabled && enabled) {
        isEnabled = true
        addBaselineMetrics()
      }

      isEnabled = enabled

      if (!isEnabled) {
        // Disabling truncates the log, so events collected before that are never sent.
        resetLogFile()
      }
    }
  }

  internal fun heartbeat() {
    // Refreshes performance data and logs a heartbeat event at most once every five minutes.
    if (Instant.now() >= myHeartbeatDumpedAt.plusMillis(5.minutes.inWholeMilliseconds)) {
      performanceMetrics.updatePerformanceData()
      addEvent(Counters.Performance.Heartbeat, EventData.empty)
      myHeartbeatDumpedAt = Instant.now()
    }
  }

  /**
   * Bypasses the hourly throttle and the sending-permission flag; sendMetrics still checks
   * isEnabled. The lock is reentrant, so taking it again inside does not deadlock.
   */
  override suspend fun forcedSending() {
    dumpPerformance()
    myAnalyticsLock.withLock {
      if (isEnabled) {
        myAnalyticsLock.withLock {
          runBlocking {
            fusAssistant.await()
            getMetrics()?.let { sendMetrics(it) }
          }
        }
      }
    }
  }

  /**
   * Reports each setting only when forced or when it differs from lastSettings, mostly as boolean
   * states through addSettingsState_enabled. Forced mode reports every setting, which dumpStates
   * uses with a default SelfSettings.
   */
  override fun addSettingsStates(settings: SelfSettings, lastSettings: SelfSettings, forced: Boolean) {
    if (forced || lastSettings.update.installAutomatically != settings.update.installAutomatically) {
      addSettingsState_enabled(States.Settings.Toolbox, STRINGS[120], settings.update.installAutomatically)
    }

    if (forced || lastSettings.tools.updateAllAutomatically != settings.tools.updateAllAutomatically) {
      addSettingsState_enabled(States.Settings.Toolbox, STRINGS[28], settings.tools.updateAllAutomatically)
    }

    if (forced || lastSettings.ui.hotkey != settings.ui.hotkey) {
      addSettingsState_enabled(States.Settings.Toolbox, STRINGS[81], settings.ui.hotkey.isNotEmpty())
    }

    if (forced || settings.channelHistory != lastSettings.channelHistory) {
      // Counts as enabled only when more than one channel is kept in history.
      addSettingsState_enabled(States.Settings.Toolbox, STRINGS[54], settings.channelHistory > 1)
    }

    if (forced || lastSettings.autostart != settings.autostart) {
      addSettingsState_enabled(States.Settings.Toolbox, STRINGS[33], settings.autostart)
    }

    if (forced || lastSettings.shellScripts.enabled != settings.shellScripts.enabled) {
      addSettingsState_enabled(States.Settings.Toolbox, STRINGS[82], settings.shellScripts.enabled)
    }

    val applicationDirectory = getApplicationInstallDirectory(settings)
    // Enabled means a non-empty directory that differs from the standard app-local data location.
    if (forced || getApplicationInstallDirectory(lastSettings) != applicationDirectory) {
      addSettingsState_enabled(
        States.Settings.Toolbox,
        STRINGS[68],
        applicationDirectory.isNotEmpty() && applicationDirectory != StandardPaths.appLocalDataLocation
      )
    }

    if (forced || lastSettings.ui.theme != settings.ui.theme) {
      addState(States.Settings.Theme, EventData.Value(settings.ui.theme.toString()))
    }
    if (forced || lastSettings.ui.language != settings.ui.language) {
      addState(States.Settings.Language, EventData(STRINGS[55] to settings.ui.language.toString()))
    }

    if (forced) {
      // Encoding an enum with the serializer yields a quoted JSON string, so the quotes are
      // trimmed to leave the bare name.
      val proxyType = if (settings.proxy.enabled) settings.proxy.type else ProxyType.DISABLED
      addState(
        States.Settings.Proxy,
        EventData(STRINGS[55] to SelfSettings.stringer.encodeToString(ProxyType.serializer(), proxyType).trim('"'))
      )
    }
    else {
      // Turning the proxy off reports DISABLED and turning it on reports its type. A type change
      // with enablement unchanged reports the new type even if the proxy is still disabled.
      val newType = when {
        lastSettings.proxy.enabled != settings.proxy.enabled && !settings.proxy.enabled -> ProxyType.DISABLED
        lastSettings.proxy.enabled != settings.proxy.enabled && settings.proxy.enabled -> settings.proxy.type
        lastSettings.proxy.type != settings.proxy.type -> settings.proxy.type
        else -> null
      }

      if (newType != null) {
        addState(
          States.Settings.Proxy,
          EventData(STRINGS[55] to SelfSettings.stringer.encodeToString(ProxyType.serializer(), newType).trim('"'))
        )
      }
    }

    if (forced) {
      // Authentication state is emitted only in forced mode, never on a change alone.
      addState(States.User.Authenticated, STRINGS[55] to (settings.jba.active.isNotEmpty()))
    }
  }

  /**
   * Wraps the id and data as a count event for the given group and version, then logs it only if
   * validation keeps it.
   */
  override fun addEvent(group: String, eventId: String, data: JsonObject, version: String) {
    val event = validateEvent(
      com.jetbrains.toolbox.datamodel.Event(
        group = com.jetbrains.toolbox.datamodel.Group(group, version),
        event = CommonEvent.CountEvent(eventId, data),
        session = sessionId,
      )
    )
    event?.let { addRawEvent(it) }
  }

  fun addEvent(event: Event, data: EventData = EventData.empty) {
    addEvent(event.group.id, event.id, JsonObject(data.data))
  }

  override fun addToolsStatuses(entries: List<ApplicationManagerModelLocalEntry>) {
    // Computed once so both helpers agree on whether this is a full 24-hour dump; the timestamp
    // moves only after both have run.
    val dumpTools = isTimeToDump(myToolsStatesDumpedAt) && entries.isNotEmpty()
    addToolsStates(entries, dumpTools)
    addToolsCountStates(entries, dumpTools)
    if (dumpTools) {
      myToolsStatesDumpedAt = Instant.now()
    }
  }

  override fun addProjectsStatuses(projects: List<ApplicationManagerModelProjectEntry>) {
    // At most once per 24 hours, and only for a non-empty list, reports totals for all, favorite,
    // hidden and icon-bearing projects. The hidden count comes from settings, not from the list.
    if (isTimeToDump(myProjectsStatesDumpedAt) && projects.isNotEmpty()) {
      val favoriteProjects = projects.filter { it.project.favorite }.count()
      val hiddenProjects = settingsManager.settings.value.hiddenProjects.size
      val iconProjects = projects.filter { it.project.lightIconUrl.isNotEmpty() || it.project.darkIconUrl.isNotEmpty() }.count()
      addState(States.Common.ProjectCount,
               STRINGS[36] to projects.size,
               STRINGS[112] to favoriteProjects,
               STRINGS[105] to hiddenProjects,
               STRINGS[1] to iconProjects)
      myProjectsStatesDumpedAt = Instant.now()
    }
  }

  override fun dumpPerformanceToLog(cpuOnly: Boolean, onQuit: Boolean) {
    try {
      // Performance data is refreshed on every call, while writing it to the log is limited to
      // once per 60 seconds unless the app is quitting.
      performanceMetrics.updatePerformanceData(cpuOnly)
      if (Instant.now().isAfter(myPerformanceDumpedToLogAt.plusMillis(60.seconds.inWholeMilliseconds)) || onQuit) {
        myPerformanceDumpedToLogAt = Instant.now()
        performanceMetrics.logMetrics()
        if (onQuit) {
          val timeLived = Duration.between(myStartTime, Instant.now())
          val upTimeType = timeLived.uptimeTypes()
          // Builds a days, hours, minutes and seconds breakdown: 26 hours, 3 minutes and 4 seconds
          // prints 1 day, 2 hours, 3 minutes, 4 seconds via toDays and the *Part getters.
          val upTime = "${timeLived.toDays()}${STRINGS[111]}${timeLived.toHoursPart()}${STRINGS[52]}" +
            "${timeLived.toMinutesPart()}${STRINGS[71]}${timeLived.toSecondsPart()}${STRINGS[61]}"
          Logger.info("${STRINGS[98]}$upTimeType${STRINGS[116]}$upTime")
          addEvent(Counters.Performance.Uptime, EventData(STRINGS[21] to upTimeType))
          dumpPerformance()
        }
      }
    }
    catch (e: Throwable) {
      // Any failure here is logged at info level and swallowed, so quitting is not interrupted.
      Logger.info(e, STRINGS[76])
    }
  }

  /**
   * On Linux, checks the version against the OS version group rules merged with the global rules.
   * If that single field is rejected, a fixed replacement string is reported instead; other
   * platforms get the version unchanged.
   */
  private fun replaceOtherLinuxInVersion(version: String): String {
    if (!OS.isLinux) {
      return version
    }
    val rules = mergeRules(allowedGroups[States.OS.Version.group.id], globalRules)
    val event = EventData(
      STRINGS[119] to version
    )
    val failedFields = disallowedEventDataFields(rules, event).map { it.first }
    return if (failedFields == listOf(STRINGS[119])) STRINGS[4] else version
  }

  /**
   * Once per 24 hours, reports every setting by comparing against a default SelfSettings with
   * forced set, then reports the selected tab and OS name, version and architecture.
   */
  internal fun dumpStates() {
    if (isTimeToDump(myStateDumpedAt)) {
      addSettingsStates(settingsManager.settings.value, SelfSettings(), true)

      val tabs = storageManager.storage.value.selectedMainPageTab
      addState(States.UI.Tabs, EventData(STRINGS[12] to tabs.name))

      addState(States.OS.Name, STRINGS[6] to OSforStatistics)
      addState(States.OS.Version, STRINGS[32] to replaceOtherLinuxInVersion(OSversionForStatistics))
      addState(States.OS.Architecture, STRINGS[122] to OS.cpuArch)

      myStateDumpedAt = Instant.now()
    }
  }

  /**
   * Returns null for a group absent from the whitelist or a disallowed event id, logging why with
   * the ignore prefix. For allowed events, rejected data fields are removed in place from
   * event.event.data, one filter pass per rejected field.
   */
  private fun validateEvent(
    event: com.jetbrains.toolbox.datamodel.Event,
    ignore: String = STRINGS[90],
  ): com.jetbrains.toolbox.datamodel.Event? {
    val groupId = event.group.id
    if (allowedGroups.containsKey(groupId)) {
      val rules = mergeRules(allowedGroups[groupId], globalRules)
      val eventId = event.event.id

      if (!isEventIdAllowed(rules, eventId)) {
        Logger.info("$ignore${STRINGS[115]}$groupId${STRINGS[83]}$eventId${STRINGS[117]}")
        return null
      }
      else {
        disallowedEventDataFields(rules, EventData(event.event.data)).forEach {
          Logger.info("$ignore${STRINGS[0]}${it.first}${STRINGS[114]}${it.second}${STRINGS[101]}$groupId${STRINGS[84]}$eventId")
          // Drop the rejected field from the event data
          val newData = event.event.data.filter { datum -> datum.key != it.first }
          event.event.data = json(newData)
        }
      }

      return event
    }
    else {
      Logger.info("$ignore${STRINGS[45]}$groupId${STRINGS[14]}${allowedGroups.keys.joinToString()}")
      return null
    }
  }

  /**
   * Reads the whole log into memory and re-validates each non-empty line against the current
   * rules, which may have changed since it was written. Lines that fail to parse are logged and
   * skipped rather than aborting the send.
   */
  private fun getEvents(): List<com.jetbrains.toolbox.datamodel.Event> {
    return File(logFilePath).readLines().filter { it.isNotEmpty() }.mapNotNull {
      try {
        validateEvent(
          SelfSettings.parser.decodeFromJsonElement(com.jetbrains.toolbox.datamodel.Event.serializer(), it.objectFromString()),
          STRINGS[47]
        )
      }
      catch (e: Throwable) {
        Logger.error(e, STRINGS[7] + it + " " + e.message)
        null
      }
    }
  }

  private fun writeSentEvents(metrics: JsonObject) {
    // Overwrites the file with the last payload sent, so it holds only the most recent batch.
    sentEvents.writeText(metrics.toString())
  }

  fun addState(group: String, state: String, data: JsonObject = JsonObject(emptyMap()), version: String = "") {
    val event = validateEvent(
      com.jetbrains.toolbox.datamodel.Event(
        group = com.jetbrains.toolbox.datamodel.Group(group, version),
        event = CommonEvent.StateEvent(state, data),
        session = sessionId,
      )
    )
    event?.let { addRawEvent(it) }
  }

  fun addState(state: Event, vararg data: Pair<String, Any?>, version: String = "") {
    // Each value is converted with toJsonNode before being validated as a state event.
    addState(state, JsonObject(data.associate { it.first to it.second.toJsonNode() }), version)
  }

  fun addState(state: Event, data: JsonObject, version: String = "") {
    val event = validateEvent(
      com.jetbrains.toolbox.datamodel.Event(
        group = com.jetbrains.toolbox.datamodel.Group(state.group.id, version),
        event = CommonEvent.StateEvent(state.id, data),
        session = sessionId,
      )
    )

    event?.let { addRawEvent(it) }
  }

  /**
   * Unlike the other overloads, the group gets no version argument.
   */
  fun addState(state: Event, data: EventData) {
    val event = validateEvent(
      com.jetbrains.toolbox.datamodel.Event(
        group = com.jetbrains.toolbox.datamodel.Group(state.group.id),
        event = CommonEvent.StateEvent(state.id, JsonObject(data.data)),
        session = sessionId,
      )
    )

    event?.let { addRawEvent(it) }
  }

  /**
   * Closing and reopening under the lock keeps addRawEvent from writing to a closed writer, and
   * reopening truncates the file.
   */
  private fun resetLogFile() {
    myEventLogLock.withLock {
      eventLogFile?.close()
      initLogFile()
    }
  }

  /**
   * Creates missing parent directories. File.writer() opens without append, so any existing log
   * content is discarded.
   */
  @Throws(FileNotFoundException::class)
  private fun initLogFile() {
    eventLogFile = File(logFilePath).apply {
      parentFile.mkdirs()
    }.writer().buffered()
  }

  private suspend fun loadFile(url: String): Pair<DownloadResult, ByteArray> {
    val session = downloadManager.createSession()
    // A hidden progress is created for the request and closed once the result is back.
    val progress = progressManager.createProgress(STRINGS[89], ActionProgress.ProgressType.HIDDEN)
    val result = session.getAsync(url, null, 1048576L, progress)
    progress.close()
    return result
  }

  /**
   * A failed or unconnected download clears sending permission and returns empty. Otherwise the
   * bytes are parsed as XML with external entities, external DTD loading, XInclude and entity
   * expansion all turned off, and a parse error also clears permission.
   */
  internal suspend fun downloadFUSAssistant(): Optional<Document> {
    val (result, content) = loadFile(STRINGS[108])

    return when (result) {
      is DownloadResult.Failed, is DownloadResult.NotConnected -> {
        val errorText = if (result is DownloadResult.Failed) result.error else STRINGS[95]
        Logger.error(STRINGS[35] + errorText)
        myIsSendingPermitted = false
        Optional.empty()
      }

      else -> {
        Logger.info(STRINGS[15])
        val factory = DocumentBuilderFactory.newInstance().apply {
          // Keep external entities and DTDs out of the downloaded document
          setFeature("http://xml.org/sax/features/external-general-entities", false)
          setFeature("http://xml.org/sax/features/external-parameter-entities", false)
          setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
          isXIncludeAware = false
          isExpandEntityReferences = false
        }
        val builder = factory.newDocumentBuilder()
        try {
          Optional.of(ByteArrayInputStream(content).use { builder.parse(it) })
        }
        catch (e: Throwable) {
          Logger.error(e, STRINGS[92] + (e.message ?: STRINGS[87]))
          myIsSendingPermitted = false
          Optional.empty()
        }
      }
    }
  }

  /**
   * Uses only the first element with the service tag; if none exists, the method returns without
   * touching url or permission. Sending is permitted only when this device falls inside the
   * percentage and the url is non-empty. A non-numeric percentage throws, and the catch then
   * clears permission.
   */
  internal suspend fun processFUSAssistant(document: Document) {
    try {
      val elements = document.getElementsByTagName(STRINGS[65])
      val service = (0 until elements.length).asSequence()
        .map { elements.item(it) }
        .filterIsInstance(Element::class.java)
        .firstOrNull() ?: return

      url = service.getAttribute(STRINGS[9])
      val percentage = service.getAttribute(STRINGS[75]).toInt()
      myIsSendingPermitted = isEnabled(percentage) && url.isNotEmpty()

      val whitelistUrl = service.getAttribute(STRINGS[109]) + STRINGS[53]

      fetchAndProcessWhitelist(whitelistUrl)
    }
    catch (e: Throwable) {
      Logger.error(e, STRINGS[19] + (e.message ?: STRINGS[87]))
      myIsSendingPermitted = false
    }
  }

  /**
   * Only a Failed result clears permission; any other result is parsed. The rules are replaced
   * only when the content hash differs from the last applied whitelist, and parse errors are
   * logged while the previous rules stay in place.
   */
  private suspend fun fetchAndProcessWhitelist(forUrl: String) {
    val (result, content) = loadFile(forUrl)
    when (result) {
      is DownloadResult.Failed -> {
        Logger.error(STRINGS[80] + result.error)
        myIsSendingPermitted = false
      }

      else -> {
        try {
          if (lastProcessedWhitelistHash != content.contentHashCode()) {
            val whitelist = parseWhiteList(content)
            allowedGroups = processWhitelist(whitelist)
            globalRules = whitelist.rules ?: Rules()
            lastProcessedWhitelistHash = content.contentHashCode()
          }
        }
        catch (e: Throwable) {
          Logger.error(e, STRINGS[23] + (e.message ?: STRINGS[25]))
        }
      }
    }
  }

  /**
   * Returns null when the log holds no valid events. Otherwise it splits them into chunks of at
   * most EVENTS_CHUNK_SIZE, so 450 events become chunks of 200, 200 and 50.
   */
  private fun getMetrics(): Metrics? {
    val eventsChunks = getEvents()

    if (eventsChunks.isEmpty()) {
      return null
    }

    val chunks = mutableListOf<Chunk>()

    eventsChunks.chunked(EVENTS_CHUNK_SIZE).forEach { list ->
      if (list.isNotEmpty()) {
        chunks.add(Chunk(list))
      }
    }

    return if (chunks.isNotEmpty()) {
      Metrics(STRINGS[43], STRINGS[104], deviceId, chunks)
    }
    else {
      null
    }
  }

  /**
   * Posts the serialized metrics to url. The payload is then recorded, the log truncated and
   * myLastSendAt advanced whether or not the post succeeded; a failure only logs the response
   * body.
   */
  private suspend fun sendMetrics(metrics: Metrics) {
    if (!isEnabled) {
      return
    }

    val session = downloadManager.createSession()
    val progress = progressManager.createProgress(STRINGS[103], ActionProgress.ProgressType.HIDDEN)
    val metricsJson = SelfSettings.parser.encodeToJsonElement(Metrics.serializer(), metrics).toObject()
    val (result, content) = session.post(
      url,
      null,
      metricsJson
    )
    progress.close()
    if (result is DownloadResult.Failed) {
      if (content.isNotEmpty())
        Logger.error(STRINGS[88] + content.toString(Charsets.UTF_8))
    }

    Logger.info("${STRINGS[94]}${metrics.records.joinToString(transform = { it.toString() })}${STRINGS[106]}")

    writeSentEvents(metricsJson)
    resetLogFile()
    myLastSendAt = Instant.now()
  }

  /**
   * Maps the device to a stable bucket from 0 to 99 and admits it when the bucket is below
   * percent. For example, hash 1234 gives bucket 34, which passes at 50 but not at 30; a percent
   * of 100 admits every device.
   */
  private fun isEnabled(percent: Int): Boolean {
    if (percent == 0) {
      return false
    }

    val bucket = (deviceId.hashCode().absoluteValue % 100).toInt()
    return bucket < percent
  }

  /**
   * Once per 24 hours, emits one state event for every counter group and every state group.
   */
  internal fun addBaselineMetrics() {
    if (isTimeToDump(myBaselineDumpedAt)) {
      Counters.groups.forEach {
        addBaselineMetric(it, STRINGS[16])
      }
      States.groups.forEach {
        addBaselineMetric(it, STRINGS[13])
      }
      myBaselineDumpedAt = Instant.now()
    }
  }

  internal fun dumpPerformance() {
    // Each dump is logged only when the metrics return a value, and the log is flushed at the end
    // so the events reach disk.
    performanceMetrics.dumpCpuPerformance()?.let {
      addEvent(Counters.Performance.CPU, it)
    }

    performanceMetrics.dumpMemory()?.let {
      addEvent(Counters.Performance.Memory, it)
    }

    writeEventLog()
  }

  /**
   * The amount field is added only when the state is true and an amount is supplied.
   */
  fun addSettingsState_enabled(event: Event, field: String, state: Boolean, amount: Int? = null) {
    val obj = buildJsonObject {
      put(STRINGS[72], field)
      put(STRINGS[40], (if (state) STRINGS[121] else STRINGS[18]).toJsonNode())
      if (state && amount != null) {
        put(STRINGS[22], amount.toString())
      }
    }

    addState(event.group.id, event.id, obj)
  }

  /**
   * True only when strictly more than 24 hours have passed since the given instant, so EPOCH
   * always passes.
   */
  private fun isTimeToDump(time: Instant): Boolean {
    return Instant.now().isAfter(time.plusMillis(24.hours.inWholeMilliseconds))
  }

  private fun addRawEvent(event: com.jetbrains.toolbox.datamodel.Event) {
    if (!isEnabled) {
      return
    }
    myEventLogLock.withLock {
      // Writes one JSON object per line, which is the format getEvents parses back line by line.
      eventLogFile?.write(SelfSettings.parser.encodeToString(com.jetbrains.toolbox.datamodel.Event.serializer(), event))
      eventLogFile?.newLine()
    }
  }

  /**
   * Writes directly through addRawEvent, skipping validateEvent, so baseline states are logged
   * even for groups absent from the whitelist.
   */
  private fun addBaselineMetric(group: com.jetbrains.toolbox.analytics.Group, eventId: String) {
    val event = com.jetbrains.toolbox.datamodel.Event(
      group = com.jetbrains.toolbox.datamodel.Group(group.id, ""),
      event = CommonEvent.StateEvent(eventId),
      session = sessionId,
    )
    addRawEvent(event)
  }

  /**
   * Reports an installed-tools state for each tool not yet reported in this window. On a full dump
   * the set is cleared first, so every tool is reported and the three summary counts cover all
   * entries.
   */
  private fun addToolsStates(localEntries: List<ApplicationManagerModelLocalEntry>, shouldDump: Boolean) {

    if (shouldDump) {
      myToolsDumped.clear()
    }

    var releasesCount = 0
    var prereleasesCount = 0
    var updatesCount = 0

    localEntries.forEach { tool ->
      val path = tool.localItem.applicationDir.absolutePath
      if (myToolsDumped.contains(path)) {
        return@forEach
      }

      val toolFeedEntryItem = tool.rootItem
      val toolSettings = tool.settingsModel
      val channelSettings = tool.settings ?: ChannelSettings()
      val filter = channelSettings.filter
      val quality = filter.quality

      val customDataLocation = if (toolSettings.intellij?.dataLocation.isNullOrEmpty()) {
        STRINGS[85]
      }
      else {
        // The counter named releasesCount is incremented here, for tools with a custom data
        // location.
        releasesCount++
        STRINGS[126]
      }
      val customName = if (channelSettings.customName.isNullOrEmpty()) {
        STRINGS[85]
      }
      else {
        // The counter named prereleasesCount is incremented here, for tools with a custom name.
        prereleasesCount++
        STRINGS[126]
      }

      // Counted when the ApplicationQuality built here ranks better than the channel filter's
      // quality.
      if (ApplicationQuality(
          "",
          STRINGS[30],
          10000
        ).isBetterThan(quality)) {
        updatesCount++
      }

      val visionsObject = buildJsonObject {
        put(STRINGS[129], toolFeedEntryItem.applicationType)
        put(STRINGS[127], toolFeedEntryItem.build)
        put(STRINGS[63], filter.version?.name ?: STRINGS[85])
        put(STRINGS[130], if (channelSettings.installAutomatically) STRINGS[64] else STRINGS[42])
        put(STRINGS[51], customDataLocation)
        put(STRINGS[58], customName)
        put(STRINGS[48], if (tool.isDetected) STRINGS[128] else STRINGS[123])
        if (!tool.isDetected) {
          put(STRINGS[5], quality.name!!.lowercase(Locale.ROOT))
        }
        if (toolSettings.intellij?.xmx != null) {
          put(STRINGS[27], toolSettings.intellij?.xmx)
        }
      }

      addState(States.Common.InstalledTools, visionsObject)
      myToolsDumped.add(path)
    }

    if (shouldDump) {
      addSettingsState_enabled(States.Settings.Tools, STRINGS[74], releasesCount > 0, releasesCount)
      addSettingsState_enabled(States.Settings.Tools, STRINGS[100], prereleasesCount > 0, prereleasesCount)
      addSettingsState_enabled(States.Settings.Tools, STRINGS[79], updatesCount > 0, updatesCount)
    }
  }

  /**
   * Runs only on a full dump. A detected tool counts only as detected; the rest split into online
   * and installed. For example, one detected, one online and one other entry give 1, 1 and 1.
   */
  private fun addToolsCountStates(localEntries: List<ApplicationManagerModelLocalEntry>, shouldDump: Boolean) {

    if (!shouldDump) {
      return
    }

    var detected = 0
    var installed = 0
    var online = 0

    localEntries.forEach {
      if (it.isDetected) {
        detected++
        return@forEach
      }

      if (it.isOnline) {
        online++
      }
      else {
        installed++
      }
    }

    addState(
      States.Common.ToolsCount,
      STRINGS[73] to installed,
      STRINGS[110] to detected,
      STRINGS[96] to online,
    )
  }
}
