package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.InstallItemInfo

/** What the UI shows of an install: the build, and the size to download (its patches, when it is patched). */
fun generateInstallItem(item: InstallItem?): InstallItemInfo? =
  item?.let { InstallItemInfo(it.remoteItem, it.patches?.downloadSize ?: it.remoteItem.downloadSize) }
