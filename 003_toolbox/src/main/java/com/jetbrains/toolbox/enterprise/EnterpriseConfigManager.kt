package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The machine's enterprise configuration: the administrator's, else the one the user accepted from an invitation. */
interface EnterpriseConfigManager : CoroutineScope {
  /** The configuration in force, or null when the machine belongs to no organization. */
  val solidConfig: StateFlow<TbeMachineConfig?>

  /** The file of the configuration in force, or null when there is none. */
  fun getConfigPath(): File?

  /** Takes the configuration an invitation proposed, unless an administrator's configuration is in force. */
  suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion)

  /** Drops the user's configuration. */
  suspend fun leaveOrganization()
}
