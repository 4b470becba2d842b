/*
 * Gives each installed IDE feed item that has an authenticated plugins repository a local URL
 * served by an HTTP proxy. Whenever the local feed changes, the installed items are registered on
 * a worker thread, and resolveLocalPlugins also registers an item on demand. Both paths go through
 * registerItemOrGet, which caches one proxy info per item in a concurrent map, so each item gets
 * at most one handler. The proxy's port is read from settings, and any port the server reports is
 * written back.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.WorkerThread
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.IntelliJAuthenticatedPluginsRepoInfo
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.download.getTokenOrThrow
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class IntelliJPluginsProxyImpl(
    private val localApplications: LocalApplications,
    private val accountManager: AccountManager,
    private val settings: SettingsManagerImpl,
    private val downloadManager: DownloadManager
) : IntelliJPluginsProxy {

    /**
     * Starts from the saved port; the callback stores the port the server reports, keeping
     * settings in step with it.
     */
    private val httpServer = PluginsProxy((settings.settings.value as SelfSettings).intellijPluginsPort) { _, port ->
        settings.settings.update {
            it.copy(intellijPluginsPort = port)
        }
    }
    /**
     * Entries are never removed, so a registered handler stays for the object's lifetime.
     */
    private val itemToPluginsUrl = ConcurrentHashMap<LocalFeedItem, ProxyFeedInfoImpl>()

    init {
        localApplications.onLocalFeedUpdated.invoke {
            // Registration can create handlers, so it runs on a worker thread rather than inside
            // the callback.
            WorkerThread.runInThread {
                updatePendingHttpServers(localApplications.localInstalledFeed)
            }
        }
    }

    override fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo? {
        return registerItemOrGet(item)
    }

    private fun updatePendingHttpServers(localItems: List<LocalFeedItem>) {
        val pending = localItems.mapNotNull { item ->
            val url = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return@mapNotNull null
            item to url
        }
        if (pending.isEmpty()) return
        for ((item, _) in pending) {
            registerItemOrGet(item)
        }
    }

    private fun registerItemOrGet(item: LocalFeedItem): ProxyFeedInfoImpl? {
        val feedItem = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return null
        // The parts are joined without separators to form the handler's path.
        val contextPath = "${item.channel.applicationType}${item.channel.channelId}${item.build}"

        val proxyInfo = itemToPluginsUrl.computeIfAbsent(item) {
            // Called each time a header is needed, so a fresh token is fetched every time; it
            // gives null when the repository needs no auth.
            val authorizationHeader = {
                feedItem.auth?.let { auth ->
                    val session = downloadManager.createSession()
                    runBlocking {
                        auth.getTokenOrThrow(
                            session,
                            accountManager
                        ).authorizationHeader
                    }
                }
            }
            val registeredHandler = httpServer.registerHandler(contextPath, feedItem.baseUrl, authorizationHeader)
            val relativeUrl = registeredHandler.makeRelativeUrl(feedItem.pluginsXmlRelativePath)
            ProxyFeedInfoImpl(relativeUrl, registeredHandler, feedItem)
        }
        // Logs on cache hits as well as on new registrations.
        Logger.info { "$proxyInfo" }
        return proxyInfo
    }

    private class ProxyFeedInfoImpl(
        override val localPluginsUrl: String,
        private val context: PluginsProxy.Handler,
        override val feedItem: IntelliJAuthenticatedPluginsRepoInfo
    ) : IntelliJPluginsProxyInfo {

        /**
         * Delegates to the handler so the log line shows it.
         */
        override fun toString(): String {
            return "$context"
        }

    }
}
