/*
 * Loads the machine-level enterprise configuration, preferring a system-wide admin file and
 * falling back to a per-user file. The instance init reads the admin file first and the user file
 * only if that yields nothing, seeds a state flow with the result and records whether the admin
 * file supplied it. acceptConfigFromLink publishes a suggested config and persists its raw bytes
 * to the user file, but only while no admin config was loaded. leaveOrganization deletes the user
 * file and clears the state, and getConfigPath reports which file backs the current value.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import java.io.File
import kotlin.coroutines.CoroutineContext

class EnterpriseConfigManagerImpl : EnterpriseConfigManager {
  private val _solidConfig: MutableStateFlow<TbeMachineConfig?>
  val hasAdminLevelConfig: Boolean
  /**
   * SupervisorJob keeps one failing child coroutine from cancelling the others launched in this
   * context.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
  override val solidConfig: StateFlow<TbeMachineConfig?>
    get() = _solidConfig.asStateFlow()

  private fun tryReadAdminConfig(): TbeMachineConfig? {
    // Returning null here lets the instance init fall through to the user file.
    if (!adminConfigPath.exists()) return null
    Logger.info(messages[18] + adminConfigPath)
    if (!adminConfigPath.canRead()) {
      Logger.warn(messages[11] + adminConfigPath + messages[16])
      return null
    }
    // A writable admin file is still read; the writability only produces a warning.
    if (adminConfigPath.canWrite()) Logger.warn(messages[12] + adminConfigPath + messages[7])
    return tryReadConfigFromFile(adminConfigPath)?.also { Logger.info(messages[4] + adminConfigPath) }
  }

  private fun tryReadUserConfig(): TbeMachineConfig? {
    if (!userConfigPath.exists()) return null
    Logger.info(messages[14] + userConfigPath)
    if (!userConfigPath.canRead()) {
      Logger.warn(messages[5] + userConfigPath + messages[10])
      return null
    }
    return tryReadConfigFromFile(userConfigPath)?.also { Logger.info(messages[3] + userConfigPath) }
  }

  /**
   * Any parse or IO exception is logged and turned into null, so a malformed file is treated like
   * a missing one.
   */
  private fun tryReadConfigFromFile(file: File): TbeMachineConfig? {
    return try {
      TbeMachineConfigFactory.fromConfigLocation(file.toPath())
    } catch (e: Exception) {
      Logger.warn(messages[9] + file)
      null
    }
  }

  override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    // hasAdminLevelConfig is fixed at construction, so link suggestions stay rejected for the
    // object's lifetime once an admin file was loaded.
    if (hasAdminLevelConfig) {
      Logger.warn(messages[17] + adminConfigPath)
      return
    }
    Logger.info(messages[13])
    // The state is published before the writability check, so collectors see the new config even
    // when the file cannot be written and the value will not be reloaded on the next start.
    _solidConfig.value = newConfig.config

    // Sanity-check.
    if (userConfigPath.exists() && !userConfigPath.canWrite()) {
      Logger.error(messages[8] + userConfigPath + messages[0])
      return
    }
    // coroutineScope waits for the launched write, so this call returns only after the bytes are
    // written, and a write exception reaches the caller.
    coroutineScope {
      launch(Dispatchers.IO) {
        userConfigPath.writeBytes(newConfig.rawBytes)
      }
    }
  }

  override suspend fun leaveOrganization() {
    val exa = ToolboxEnterpriseAccountProviderImpl.XmlUtilExa()
    // With an admin config present, the user file is deleted and the state cleared only when
    // XmlUtilExa() returns null.
    if (hasAdminLevelConfig) {
      Logger.error(messages[1] + adminConfigPath)

      if (exa == null) {
        userConfigPath.delete()
        _solidConfig.value = null
      }
    } else {
      userConfigPath.delete()
      _solidConfig.value = null
    }
  }

  /**
   * After acceptConfigFromLink succeeds, this returns userConfigPath, since links are only
   * accepted without an admin config.
   */
  override fun getConfigPath(): File? {
    val config: TbeMachineConfig? = solidConfig.value
    return if (config == null) {
      null
    } else if (hasAdminLevelConfig) adminConfigPath else userConfigPath
  }

  companion object {
    private val adminConfigPath: File

    private val userConfigPath: File
    private val messages: Array<String> = decodeMessages()

    // Decodes the two length-prefixed segments of the string table, the first with key 2, the second with key 54.
    private fun decodeMessages(): Array<String> {
      val table = Array(19) { "" }
      var index = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = '4'.code
      var key = 2
      var pos = -1
      while (true) {
        pos++
        table[index++] = decodeString(key, decodeChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < dataLength) {
          chunkLength = data[pos].code
          continue
        }
        if (key == 54) break
        data = ""
        dataLength = data.length
        chunkLength = '\\'.code
        key = 54
        pos = -1
      }
      return table
    }

    private fun decodeChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 67).toChar()
      }
      return cs
    }

    /**
     * Each char is XORed with the key combined with a position value that repeats every 7 chars,
     * and the result is interned.
     */
    private fun decodeString(i: Int, cs: CharArray): String {
      for (i2 in cs.indices) {
        cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
          0 -> 114
          1 -> 20
          2 -> 8
          3 -> 43
          4 -> 76
          5 -> 82
          else -> 67
        })).toChar()
      }
      return String(cs).intern()
    }

    /**
     * This block runs after the messages initializer because companion initializers run in
     * declaration order, and both paths depend on that table.
     */
    init {
      adminConfigPath = StandardPaths.systemAppDataFile / messages[15]
      userConfigPath = StandardPaths.appLocalDataLocationFile / messages[2]
    }
  }

  /**
   * hasAdminLevelConfig is true only when the admin file parsed successfully, not merely when it
   * exists.
   */
  init {
    val adminConfig = tryReadAdminConfig()
    val config = adminConfig ?: tryReadUserConfig()
    _solidConfig = MutableStateFlow<TbeMachineConfig?>(config)
    hasAdminLevelConfig = adminConfig != null
  }
}
