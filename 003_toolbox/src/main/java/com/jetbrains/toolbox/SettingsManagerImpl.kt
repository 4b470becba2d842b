/*
 * Loads the settings JSON file into a state flow when the object is built, and writes every later
 * change back to the same file. If strict decoding fails, each section is salvaged on its own, and
 * any part that can't be read falls back to its defaults. A coroutine collects the flow, saves to
 * disk and switches the UI locale when the language changes. The proxy password goes to the
 * keychain and is blanked before the settings are written to disk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InternalSettings
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.NetworkSettings
import com.jetbrains.toolbox.datamodel.OrderingSettings
import com.jetbrains.toolbox.datamodel.ProjectSettings
import com.jetbrains.toolbox.datamodel.ProxyAuthSettings
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ShellScriptsSettings
import com.jetbrains.toolbox.datamodel.StatisticsSettings
import com.jetbrains.toolbox.datamodel.ToolsSettings
import com.jetbrains.toolbox.datamodel.UISettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.setupLocale
import com.jetbrains.toolbox.manager.StorageManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

/**
 * Owns the live settings state, and signals that expose only their slots to listeners.
 */
class SettingsManagerImpl(
  val settingsFile: File,
  val storage: StorageManager,
  val keychain: Keychain,
  private val myShellPathsResolver: OSShellLaunchersPathResolver = OSShellLaunchersPathResolver()
) : SettingsManager {
  /**
   * Reads the file at construction and blocks until done. It must be declared before the init
   * block, because the collector reads it.
   */
  override val settings: MutableStateFlow<SelfSettings> = MutableStateFlow(loadSettingsOnStart())

  /**
   * The context must also be declared before init, because launch uses it. SupervisorJob keeps one
   * failed child coroutine from cancelling the others, and IO suits the blocking file writes.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

  init {
    // Persist every settings change and follow language switches
    launch {
      // StateFlow sends its current value first, so the settings are saved once at startup. Rapid
      // updates are conflated, so only the latest value is sure to be written.
      settings.collect {
        saveSettings()

        val locale = settings.value.ui.language.locale
        // The locale is set up only when it differs from the active one.
        if (i18n.locale != locale) {
          setupLocale(locale)
        }
      }
    }
  }

  override val proxyCredentialsRequired = Signal<String>()

  val modalActionProgress = Signal<String>()

  val modalActionFinished = Signal<Unit>()

  override val proxyPassword: String
    get() {
      // Returns an empty string when the keychain has no entry.
      return keychain.fetchFromKeychain(STRINGS[40]) ?: ""
    }

  val shellLinksFolderOrDefault: String?
    get() {
      // Returns null when shell scripts are disabled. Otherwise it uses the user's folder, or the
      // resolver's default when none is set.
      if (!settings.value.shellScripts.enabled) {
        return null
      }
      return getShellLinksFolder(settings.value) ?: myShellPathsResolver.resolveShellLinksTargetFolder()
    }

  /**
   * These getters hand out only the slot side, so callers can listen but not emit.
   */
  override val onProxyCredentialsRequired: Slot<String>
    get() = proxyCredentialsRequired.slot

  override val onModalActionProgress: Slot<String>
    get() = modalActionProgress.slot

  override val onModalActionFinished: Slot<Unit>
    get() = modalActionFinished.slot

  private fun loadSettingsOnStart(): SelfSettings {
    return try {
      // A missing or zero-length file is seeded with fixed text before parsing, so it is never
      // read as empty. Any error here yields a default SelfSettings.
      if (!settingsFile.exists()) {
        Logger.warn("$settingsFile${STRINGS[7]}")
        settingsFile.writeText(STRINGS[36])
      } else if (settingsFile.length() == 0L) {
        Logger.warn("$settingsFile${STRINGS[23]}")
        settingsFile.writeText(STRINGS[33])
      }
      loadSettings()
    } catch (e: Throwable) {
      Logger.error(e, STRINGS[38])
      SelfSettings()
    }
  }

  private fun loadSettings(): SelfSettings {
    return try {
      // Strict decode of the whole file. Any mismatch drops to the salvage path below.
      SelfSettings.parser.decodeFromString(SelfSettings.serializer(), settingsFile.readText())
    } catch (e: Throwable) {
      Logger.error("${STRINGS[2]}${e.message}")
      val backupFile = File(settingsFile.absolutePath + "")
      settingsFile.copyTo(backupFile, true)
      val rawSettings = try {
        // If the text isn't even valid JSON, an empty object is used, so every section takes its
        // defaults.
        SelfSettings.parser.parseToJsonElement(settingsFile.readText())
      } catch (e: Throwable) {
        JsonObject(mapOf())
      }
      loadSettingsSafe(rawSettings)
    }
  }

  private fun loadSettingsSafe(rawSettings: JsonElement): SelfSettings {
    // A top-level array or primitive can't hold sections, so all defaults are returned.
    if (rawSettings !is JsonObject) {
      return SelfSettings()
    }

    // A missing or malformed per-project map decodes from an empty object to an empty map. Each
    // project is then decoded on its own, so one bad project doesn't lose the rest.
    val perProjectJson: Map<String, JsonObject> = loadSafe(rawSettings, MapSerializer(String.serializer(), JsonObject.serializer()), STRINGS[13])

    val perProjectSettings = perProjectJson
      .map { it.key to loadSafe<ProjectSettings>(it.value, ProjectSettings.serializer()) }
      .toMap()
      .toMutableMap()

    val proxyType: ProxyType = safePrimitiveAt(rawSettings, arrayOf(STRINGS[25], STRINGS[10])) { node ->
      try {
        // A missing, null or empty value means DISABLED. So does text that won't decode, but that
        // case also logs a warning.
        if (node.contentOrNull == null || node.contentOrNull!!.isEmpty()) {
          ProxyType.DISABLED
        } else {
          jsonx.decodeFromString(ProxyType.serializer(), node.content)
        }
      } catch (e: Throwable) {
        Logger.warn("${STRINGS[21]}${e.message}")
        ProxyType.DISABLED
      }
    }

    // Arguments are positional. The boolean defaults to true, the string may stay null and the
    // integer defaults to 2 when absent or not a number.
    return SelfSettings(
      loadSafe(rawSettings, InternalSettings.serializer(), STRINGS[17]),
      safePrimitiveAt(rawSettings, arrayOf(STRINGS[9])) { it.booleanOrNull ?: true },
      safePrimitiveAt(rawSettings, arrayOf(STRINGS[30])) { it.contentOrNull },
      safePrimitiveAt(rawSettings, arrayOf(STRINGS[11])) { it.intOrNull ?: 2 },
      loadSafe(rawSettings, OrderingSettings.serializer(), STRINGS[39]),
      perProjectSettings,
      ProxySettings(
        type = proxyType,
        host = safePrimitiveAt(rawSettings, arrayOf(STRINGS[27], STRINGS[28])) { it.contentOrNull ?: "" },
        configurationUrl = safePrimitiveAt(rawSettings, arrayOf(STRINGS[27], STRINGS[6])) { it.contentOrNull ?: "" },
        port = safePrimitiveAt(rawSettings, arrayOf(STRINGS[27], STRINGS[12])) { it.intOrNull ?: it.contentOrNull?.toIntOrNull() ?: 0 },
        auth = loadSafe(rawSettings, ProxyAuthSettings.serializer(), STRINGS[27], STRINGS[18])
      ).apply {
        val enabledDefault = safePrimitiveAt(rawSettings, arrayOf(STRINGS[27], STRINGS[4])) { it.booleanOrNull }
        // Overrides enabled only when an explicit boolean is stored. Otherwise it keeps whatever
        // ProxySettings sets.
        if (enabledDefault != null) {
          enabled = enabledDefault
        }
      },
      loadSafe(rawSettings, ShellScriptsSettings.serializer(), STRINGS[34]),
      loadSafe(rawSettings, StatisticsSettings.serializer(), STRINGS[0]),
      loadSafe(rawSettings, NetworkSettings.serializer(), STRINGS[24]),
      loadSafe(rawSettings, UISettings.serializer(), STRINGS[29]),
      loadSafe(rawSettings, ToolsSettings.serializer(), STRINGS[3]),
      loadSafe(rawSettings, UpdateSettings.serializer(), STRINGS[22]),
      loadSafe(rawSettings, JetBrainsAccountSettings.serializer(), STRINGS[26])
    )
  }

  private inline fun <T> safePrimitiveAt(
    rawSettings: JsonObject,
    path: Array<String>,
    converter: (JsonPrimitive) -> T
  ): T {
    // A missing node is passed as JsonNull, whose content, boolean and int accessors are all null,
    // so converters fall to their defaults.
    val node = getNodeSafe(rawSettings, path) ?: return converter(JsonNull)

    return try {
      // An object or array here makes jsonPrimitive throw. A throwing converter is also caught and
      // retried with JsonNull, and a second throw propagates.
      converter(node.jsonPrimitive)
    } catch (e: Throwable) {
      Logger.debug("${STRINGS[14]}${path.joinToString("")}${STRINGS[5]}${e.message}")
      converter(JsonNull)
    }
  }

  private fun <T> loadSafe(rawSettings: JsonObject, serializer: KSerializer<T>, vararg path: String): T {
    return try {
      val node = getNodeSafe(rawSettings, path)
      // A missing node, or one that isn't an object, decodes from an empty object. So T must give
      // every field a default, or the fallback itself throws.
      if (node is JsonObject) {
        SelfSettings.parser.decodeFromJsonElement(serializer, node)
      } else {
        SelfSettings.parser.decodeFromJsonElement(serializer, JsonObject(mapOf()))
      }
    } catch (e: Throwable) {
      Logger.debug("${STRINGS[1]}${path.joinToString("")}")
      SelfSettings.parser.decodeFromJsonElement(serializer, JsonObject(mapOf()))
    }
  }

  private fun getNodeSafe(rawSettings: JsonObject, nodes: Array<out String>): JsonElement? {
    var searchNode: JsonElement? = rawSettings
    for (pathElement in nodes) {
      // Returns the first non-object it reaches, or null when a key is absent. For example,
      // {"a":{"b":5}} gives 5 for path a,b and null for a,c.
      if (searchNode !is JsonObject) {
        return searchNode
      }
      searchNode = searchNode[pathElement]
    }

    return searchNode
  }

  fun serializeSettings(): String {
    val settings = this.settings.value
    // This clears the password on the current settings object itself, not on a copy, so the
    // in-memory value is null after any save.
    settings.proxy.auth.password = null
    return SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), settings)
  }

  private fun saveSettings() {
    settings.value.proxy.auth.password?.let {
      // Writes to the keychain only when the stored value differs, which avoids a write on every
      // save.
      if (it != keychain.fetchFromKeychain(STRINGS[16])) {
        Logger.debug(STRINGS[19])
        keychain.writeToKeychain(STRINGS[16], it)
      }
    }

    // On Windows, the file's attributes are reset to normal before the file is overwritten.
    if (OS.isWindows) {
      Win32Integration.setFileAttributesNormal(settingsFile)
    }
    settingsFile.writeText(serializeSettings())
  }

  @Suppress("UNCHECKED_CAST")
  private companion object {
    private val STRINGS: Array<String>

    init {
      // Two packed blocks, each a run of chunks where every chunk is preceded by its length
      val table = arrayOfNulls<String>(41)
      var index = 0
      var packed = ""
      var length = packed.length
      var chunkLength = '\n'.code
      var offset = -1
      var key = 113
      var lastBlock = false
      while (true) {
        // Steps past the length character, so the substring starts at the chunk's first character.
        offset++
        table[index++] = decode(key, unmask(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = packed[offset].code
          continue
        }
        if (lastBlock) {
          break
        }
        packed = ""
        length = packed.length
        chunkLength = '\b'.code
        offset = -1
        key = 72
        lastBlock = true
      }
      STRINGS = table as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      // Only chunks of one character get the extra XOR with 0x60.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x60).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        // The mask repeats every 7 positions and is XORed with the key. For example, position 9
        // with key 113 uses 9 % 7 = 2, so mask 3, and 113 xor 3 = 114.
        val mask = when (position % 7) {
          0 -> 85
          1 -> 36
          2 -> 3
          3 -> 87
          4 -> 49
          5 -> 100
          else -> 96
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      // Interning makes equal strings in the table share one instance.
      return String(chars).intern()
    }
  }
}

/** The folder the user chose for the shell scripts, or null for the default one. */
fun getShellLinksFolder(settings: SelfSettings): String? = settings.shellScripts.location?.ifEmpty { null }
