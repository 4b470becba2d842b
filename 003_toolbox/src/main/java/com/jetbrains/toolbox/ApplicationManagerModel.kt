package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry

/** The tools model built by ApplicationManagerModelBuilder: installed (and detected) channels and the remote feed entries. */
data class ApplicationManagerModel(
  val localEntries: List<ApplicationManagerModelLocalEntry>,
  val remoteEntries: List<ApplicationManagerModelRemoteEntry>,
) {
  fun findLocalEntry(applicationType: String, channelId: String): ApplicationManagerModelLocalEntry? =
    localEntries.firstOrNull { it.applicationType == applicationType && it.channelId == channelId }

  fun findRemoteEntry(applicationType: String): ApplicationManagerModelRemoteEntry? =
    remoteEntries.firstOrNull { it.applicationType == applicationType }

  /**
   * The model as the window shows it: tools found on the machine (not installed by this program) are
   * `manual`, tools installed through a link are `auto`, online tools are `online`, the others `local`.
   */
  fun toJSON(pending: ApplicationPendingActions? = null): ModelJson {
    val (detected, installed) = localEntries.partition { it.isDetected }
    val (viaLink, own) = installed.partition { it.settings?.installedViaLink == true }
    val (online, local) = own.partition { it.isOnline }
    return ModelJson(
      local = local.map { it.toJSON(pending) },
      auto = viaLink.map { it.toJSON(pending) },
      online = online.map { it.toJSON(pending) },
      manual = detected.map { it.toJSON(pending) },
      remote = remoteEntries.map { it.toJSON() },
    )
  }

  /** The number of installed channels that have a default update to offer. */
  val defaultUpdatesCount: Int
    get() = localEntries.count { it.getDefaultUpdateItem() != null }
}
