package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

/**
 * Stand-in (the notice's receiver is outside this program): after each model update, works out for every installed
 * IntelliJ-based tool the update it may take (an [IntelliJApiUpdateNotification]: build and version), and hands each
 * new one on. The running tool's own notification endpoint can't be had here, so a notice is only logged.
 */
class IntelliJUpdateNotifier(
  applicationManager: ApplicationManagerImpl,
  private val modelHolder: ApplicationManagerModelHolder,
  private val pendingActions: ApplicationPendingActions,
  @Suppress("UNUSED_PARAMETER") updateManager: UpdateManagerImpl,
  @Suppress("UNUSED_PARAMETER") statisticsManager: StatisticsManager,
) {
  /** The last notice of each tool, by install directory. */
  private val notified = ConcurrentHashMap<String, IntelliJApiUpdateNotification>()

  init {
    applicationManager.onModelUpdated { notifyUpdates() }
  }

  private fun notifyUpdates() {
    val current = HashMap<String, IntelliJApiUpdateNotification>()
    for (entry in modelHolder.getModel().localEntries) {
      if (entry.isDetected || entry.isInstalling || entry.rootItem.intelliJPlatform == null) continue
      val item = entry.localItem
      if (pendingActions.isUnderProgress(item) != null) continue
      val update = entry.getDefaultUpdateItem()?.remoteItem ?: continue
      current[item.installDir] = IntelliJApiUpdateNotification(update.build, update.version)
    }
    notified.keys.retainAll(current.keys)
    for ((installDir, notification) in current) {
      if (notified.put(installDir, notification) != notification) {
        Logger.info { "Update ${notification.version} (${notification.build}) is available for the tool in $installDir" }
      }
    }
  }
}
