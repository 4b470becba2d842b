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
    remoteEntries.firstOrNull { it.getApplicationType() == applicationType }

  /** The number of installed channels that have a default update to offer. */
  val defaultUpdatesCount: Int
    get() = localEntries.count { it.getDefaultUpdateItem() != null }
}
