package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  internal val locals: LocalApplications,
  internal val settingsManager: SettingsManagerImpl,
  private val settings: ChannelSettingsManager,
  private val statisticsManager: StatisticsManagerImpl,
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  internal val emitOnApplicationUpdated = Signal<LocalFeedItem>()

  /**
   * Updates one installed application. An item of the same application type is updated in place;
   * an item of another type is installed next to the old one, which is then uninstalled. Errors
   * are only recorded in the statistics. The local feed is refreshed, the progress handle is closed
   * and listeners are told about the new item on every path.
   */
  internal suspend fun updateApplication(
    local: ApplicationManagerModelLocalEntry,
    installItem: InstallItem,
    lifetime: ActionProgress,
    isAutoUpdate: Boolean,
    isUpdateAll: Boolean,
  ) {
    var updated: LocalFeedItem? = null
    try {
      // Every Throwable, cancellation included, stops here, so this method never throws.
      try {
        Logger.debug(strings[79] + installItem)
        if (installItem.remoteItem.applicationType == local.applicationType) {
          updated = doUpdateApplication(local, installItem, lifetime, isAutoUpdate)
        } else {
          statisticsManager.event_UpdateTool(
            strings[221],
            idForFUS(lifetime),
            local.localItem.applicationType,
            local.rootItem.build,
            installItem.remoteItem.build,
            isUpdateAll = isUpdateAll,
            isAutoUpdate = isAutoUpdate,
          )
          // Remember where the old entry stood so the new one takes its place in the ordering
          val orderingIndex = settingsManager.settings.value.getOrderingIndex(local.applicationType, local.channelId)
          updated = doInstallItem(installItem, lifetime, true)
          notifyApplication { listener -> listener.onApplicationUpdated(local, updated) }
          val channelSettings = settings.loadChannelSettings(local.channel)
          if (channelSettings != null) {
            Logger.info(strings[19])
            settings.saveChannelSettings(updated.channel, channelSettings)
          } else {
            // With no saved settings for the old channel, the new channel starts at the MAX major
            // version and follows the global update-all setting.
            initChannelSettings(
              updated,
              ApplicationMajorVersion.MAX,
              settingsManager.settings.value.tools.updateAllAutomatically,
            )
          }
          // The old entry is removed only after the new item is installed and its channel settings
          // are saved. A failed install leaves the old one in place.
          doUninstallApplication(local, lifetime, true)
          settingsManager.settings.update { selfSettings ->
            val entry = ApplicationIdAndChannel(updated.applicationType, updated.channelId)
            val ordering = selfSettings.ordering.local.toMutableList()
            // add() accepts an index up to size, where it appends; a larger saved index falls back
            // to appending.
            if (ordering.size >= orderingIndex) {
              ordering.add(orderingIndex, entry)
            } else {
              ordering.add(entry)
            }
            selfSettings.copy(ordering = selfSettings.ordering.copy(local = ordering.toList()))
          }
          statisticsManager.event_UpdateTool(
            strings[218],
            idForFUS(lifetime),
            installItem.remoteItem.applicationType,
            local.rootItem.build,
            installItem.remoteItem.build,
            strings[236],
            isUpdateAll,
            isAutoUpdate,
          )
        }
      } catch (e: Throwable) {
        // Only a change of application type reports failures here; errors from an in-place update
        // are dropped without a statistics event.
        if (installItem.remoteItem.applicationType != local.applicationType) {
          // A canceled progress is reported with a different reason than any other failure.
          if (!lifetime.state.value.isCanceled) {
            statisticsManager.event_UpdateTool(
              strings[234],
              idForFUS(lifetime),
              local.localItem.applicationType,
              local.rootItem.build,
              installItem.remoteItem.build,
              strings[140],
              isUpdateAll,
              isAutoUpdate,
            )
          } else {
            statisticsManager.event_UpdateTool(
              strings[234],
              idForFUS(lifetime),
              local.localItem.applicationType,
              local.rootItem.build,
              installItem.remoteItem.build,
              strings[138],
              isUpdateAll,
              isAutoUpdate,
            )
          }
        }
      }
    } finally {
      locals.updateLocalFeed()
      lifetime.close()
      // Null only if the install or update threw before returning. If a later step failed,
      // listeners still hear about the new item.
      if (updated != null) {
        emitOnApplicationUpdated(updated)
      }
    }
  }
}
