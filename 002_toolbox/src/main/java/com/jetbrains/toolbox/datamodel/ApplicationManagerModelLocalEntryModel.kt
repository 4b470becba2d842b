package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.div
import java.io.File

/** An installed (or detected) tool as the UI shows it: one channel with its root build and its options. */
data class ApplicationManagerModelLocalEntryModel(
  val feedItem: ApplicationManagerModelRemoteFeedItem,
  val isInstalled: Boolean,
  /** The action running on this tool, if any. */
  val progress: ActionProgress?,
  /** The install directory as shown to the user. */
  val displayPath: String,
  val fullPath: String,
  val isDetected: Boolean,
  val isLegacy: Boolean,
  val settingsModel: ToolSettingsModel,
  /** More than one build of this type is installed and this one differs in quality: show what tells them apart. */
  val shouldDisambiguate: Boolean,
  val canBeUninstalled: Boolean,
  val promoteUninstall: Boolean,
  val settings: ChannelSettings?,
  val channelId: String,
  val license: LicenseInfo,
  /** The previous build, still on disk, to roll back to. */
  val installRollback: InstallItemInfo?,
  val defaultUpdate: InstallItemInfo?,
  val skippedUpdate: InstallItemInfo?,
  val downgrade: RemoteFeedItem?,
  val skippedUpdates: List<SkippedUpdateInfo>,
  val updateFilter: ToolUpdateFilter,
  val defaultOpenItem: ToolOpenItem?,
  val openItems: List<ToolOpenItem>,
  /** Open items installed in an external place, by that place. */
  val customItems: Map<String, ToolOpenItem>,
) {
  @JvmName("getFullPathFun")
  fun getFullPath(): String = fullPath
}

// Falls back to the platform's default logs directory when no data location is configured
val ApplicationManagerModelLocalEntryModel.logsDirectory: File?
  get() {
    val dataLocation = settingsModel.intellij?.dataLocation
    return if (dataLocation.isNullOrEmpty()) feedItem.intelliJPlatform?.defaultLogsDirectory
    else File(dataLocation) / PLATFORM_NAME / "logs"
  }
