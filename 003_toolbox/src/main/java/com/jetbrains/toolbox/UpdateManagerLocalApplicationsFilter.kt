package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.UpdateSettings
import com.jetbrains.toolbox.datamodel.Version
import org.tinylog.kotlin.Logger

class UpdateManagerLocalApplicationsFilter(
  private val remotes: RemoteApplicationsAccess,
  private val settings: SettingsManager,
  private val capabilities: Capabilities,
  private val currentVersion: String,
) {

  /**
   * Computes the update information based on the remote feed, the current settings and capabilities.
   * @return The update manager decision.
   */
  fun compute(): UpdateManagerDecision {
    val remoteFeed = remotes.remoteFeed
    val selfSettings = settings.settings.value

    val next = selectNextUpdate(currentVersion, remoteFeed, selfSettings.update)
    val thisVersion = remoteFeed.firstOrNull {
      UpdateManagerImpl.isSelf(it.applicationType) && it.build == currentVersion
    }
    return UpdateManagerDecision(
      isAutoUpdateEnabled = selfSettings.update.installAutomatically,
      nextUpdate = next,
      model = UpdateInfo(
        isUpdateAvailable = next != null,
        availableVersion = next?.build,
        availableVersionChangelog = next?.whatsNew,
        isSelfUpdateDisabledByExternalReasons = false,
        shortWarnings = next?.let { item -> capabilities.checkCompatibilityIssues(item) } ?: emptyList(),
        currentVersionInformation = thisVersion,
        filter = filterOptionsJSON(settings.settings.value, remoteFeed)
      ),
    )
  }

  /**
   * Selects the next update based on the current version, remote feed, and settings.
   * @param currentVersion The current version of the application.
   * @param feed The remote feed of available applications.
   * @param settings The update settings.
   * @return The next update if available, or null if not.
   */
  private fun selectNextUpdate(
    currentVersion: String,
    feed: List<RemoteFeedItem>,
    settings: UpdateSettings,
  ): RemoteFeedItem? {
    val latestAllowed = feed
      .asSequence()
      .filter {
        UpdateManagerImpl.isSelf(it.applicationType) && it.quality.order <= settings.filter.quality.order
      }
      .sortedWith(RemoteFeedItem.compareByVersion)
      .toList()
      .firstOrNull()

    if (latestAllowed == null) {
      Logger.info(updateFilterStrings[8])
      return null
    }

    return if (Version(latestAllowed.build) > Version(currentVersion)) {
      Logger.info(updateFilterStrings[3] + latestAllowed.build)
      latestAllowed
    } else {
      Logger.info(updateFilterStrings[5] + latestAllowed.build + updateFilterStrings[4])
      null
    }
  }

  /**
   * Filters the options for self-update based on the given settings and remote feed.
   * @param settings The self-update settings.
   * @param feed The remote feed of available applications.
   * @return A SelfUpdateFilter object.
   */
  private fun filterOptionsJSON(settings: SelfSettings, feed: List<RemoteFeedItem>): SelfUpdateFilter {
    val quality = settings.update.filter.quality

    // Filter for self-updates and map to quality levels.
    val availableQualities = feed
      .asSequence()
      .filter { UpdateManagerImpl.isSelf(it.applicationType) }
      .map { it.qualityOrder() to it.quality }
      .toMap()

    // If the selected quality is set and not among the available ones, ensure it is included.
    var qualities = if (quality.order != 0 &&
      quality.name.isNotEmpty() &&
      !availableQualities.containsKey(quality.order))
      availableQualities.plus(quality.order to quality)
    else
      availableQualities

    return SelfUpdateFilter(
      levels = qualities
        .toSortedMap()
        .map { it.value }
    )
  }

  private companion object {
    private val updateFilterStrings: Array<String> = arrayOf("y\u0013", "x\u0013", "s\"B", "u\u0019f\u001dJs", "v\n`\u0004\u0019~Kz\u001bJ", "u\u0019f\u001dJ!\u000f\u000f9", "Tw\u0002G\t\u0000)1", "fq\n[\u001a*H1\u001b\u0006!\u0005\u0000", "", "", "", "", "", "")
  }
}
