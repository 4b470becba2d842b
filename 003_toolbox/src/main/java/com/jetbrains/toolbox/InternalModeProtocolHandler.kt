/*
 * Toggles the internal source setting from a URI: canHandle accepts a host and path prefix, and
 * handle compares the full path to two values, updating settings, logging and notifying on a
 * match; any other path under the prefix does nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.net.URI
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class InternalModeProtocolHandler(private val settingsManager: SettingsManager, private val notifications: Notifications) : ProtocolHandler {

  override fun canHandle(uri: URI): Boolean = uri.host == s(11) && uri.path.startsWith(s(3))

  override suspend fun handle(uri: URI) {
    if (uri.path == s(2)) {
      // update retries the copy if the settings value changes at the same moment, so other
      // settings fields changed concurrently are kept.
      settingsManager.settings.update { it.copy(internal = it.internal.copy(internalSourceEnabled = true)) }
      Logger.info(s(13))
      notifications.showInfoMessage(i18n.tr(s(8)))
    }

    if (uri.path == s(7)) {
      settingsManager.settings.update { it.copy(internal = it.internal.copy(internalSourceEnabled = false)) }
      Logger.info(s(9))
      notifications.showInfoMessage(i18n.tr(s(0)))
    }
  }

  companion object {
    private val s = anydex.runtime.AnytimeString { intArrayOf(635030617, 882471379, 151940915, -1794476825, 553813458, 1501968173, -23152962, -1115139851, -999575262, 496203095, 1608011886, 596762256, -1768586352, -1994163911) }

  }
}
