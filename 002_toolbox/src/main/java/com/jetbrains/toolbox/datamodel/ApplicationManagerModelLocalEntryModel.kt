package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.div
import java.io.File

// Falls back to the platform's default logs directory when no data location is configured
val ApplicationManagerModelLocalEntryModel.logsDirectory: File?
  get() {
    val dataLocation = settingsModel.intellij?.dataLocation
    return if (dataLocation.isNullOrEmpty()) feedItem.intelliJPlatform?.defaultLogsDirectory
    else File(dataLocation) / PLATFORM_NAME / "logs"
  }
