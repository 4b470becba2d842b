package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJAuthenticatedPluginsRepoInfo

/** Serves the authenticated plugin repositories of installed tools through a local proxy. */
interface IntelliJPluginsProxy {
  /** The local proxy of [item]'s plugin repository, or null when the item has none. */
  fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo?
}

/** A plugin repository as the local proxy serves it. */
interface IntelliJPluginsProxyInfo {
  val localPluginsUrl: String
  val feedItem: IntelliJAuthenticatedPluginsRepoInfo
}
