package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl
import java.net.URI
import java.time.Instant
import java.util.ArrayList
import java.util.Random
import kotlin.math.min
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    internal val locals: LocalApplications,
    private val projectsManager: LocalProjectsManagerImpl,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    internal val pending: ApplicationPendingActions,
    private val settings: ChannelSettingsManager,
    internal val settingsManager: SettingsManagerImpl,
    private val activationHandlers: List<ApplicationHandler>,
    private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
    private val criticalGapMs: Long
) : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

    private var suspiciousCalls: Int = 0

    private var lastActivatedAt: Instant = Instant.EPOCH

    private var timeToNextActivationMs: Long = 0L

    // Flags activations that come too soon after the previous one and backs off the next allowed time.
    private fun isDDoSAttack(): Boolean {
        val now = Instant.now()
        val isVisible = ApplicationHandler.flowGuard()
        // Up to 99 ms of jitter is added to the critical gap.
        val warn = lastActivatedAt.plusMillis(criticalGapMs + Random().nextInt(100)).isAfter(now)
        val tooEarly = lastActivatedAt.plusMillis(timeToNextActivationMs).isAfter(now)
        if (tooEarly) {
            suspiciousCalls++
        }
        // The suspicious count resets once more than five times the current gap has passed since
        // the previous call.
        if ((!tooEarly || isVisible != null) && lastActivatedAt.plusMillis(timeToNextActivationMs * 5).isBefore(now)) {
            suspiciousCalls = 0
        }
        // Any call inside the critical gap is flagged, but an early call past only the backoff gap
        // is flagged only from the fourth such call on.
        val isAttack = warn || tooEarly && suspiciousCalls > 3
        // The timestamp moves on every call, flagged or not, so repeated calls keep pushing the
        // window forward.
        lastActivatedAt = now
        // Unflagged calls allow the next one after criticalGapMs * 2 plus up to 7999 ms of jitter.
        // Flagged calls double the previous gap, capped at 7,200,000 ms, plus up to 999 ms. For
        // example, with criticalGapMs = 1000 the next gap is 2000..9999 ms, and a flagged call
        // after a 5000 ms gap gives 10000..10999 ms.
        timeToNextActivationMs = if (!isAttack) criticalGapMs * 2 + Random().nextInt(8000) else min(
            2 * timeToNextActivationMs, 7200000L
        ) + Random().nextInt(
            1000
        )
        return isAttack
    }

    suspend fun notifyApplication(block: suspend ApplicationHandler.() -> Unit) {
        val isVisible = ApplicationHandler.flowGuard()
        activationHandlers.forEach {
            // A failing handler is logged and does not stop the remaining handlers.
            try {
                it.block()
            } catch (ex: Throwable) {
                val n = it.name
                val m = ex.message
                org.tinylog.kotlin.Logger.warn(ex, "$n${messages[18]}$m")
            }
            if (isVisible != null) return
        }
    }

    private suspend fun doInstallItem(
        installItem: InstallItem, progress: ActionProgress, updateFromSupersededBuild: Boolean = false
    ): LocalFeedItem {
        val isVisible = ApplicationHandler.flowGuard()
        val repSvg = installItem.toDebugString()
        Logger.info(messages[12] + repSvg)

        installItem.channel?.let { channel ->
            val t = installItem.remoteItem.applicationType
            val ch = channel.channelId
            Logger.warn(messages[146] + t + messages[242] + ch)
        }


        val version = installItem.channel ?: locals.allocNewChannel(installItem, progress)
        val res = pending.subscribe(installItem, version, progress) ?: return errorResult(
            messages[227] + installItem.remoteItem.presentableFullNameAndVersion + messages[162]
        )

        Logger.debug(messages[215] + installItem)


        // The entry is added to the local ordering before installing, so a failed install must
        // remove it again.
        if (!updateFromSupersededBuild) {
            settingsManager.settings.update {
                it.copy(ordering = it.ordering.copy(local = it.ordering.local + version.toApplicationIdAndChannel()))
            }
        }


        val installedItem = try {
            locals.install(installItem, version, res, activationHandlers).first
        } catch (ex: Throwable) {
            if (!updateFromSupersededBuild) {

                Logger.info(messages[136])

                settingsManager.settings.update {
                    val local = ArrayList<ApplicationIdAndChannel>()
                    for (id in it.ordering.local) {
                        if (id == version.toApplicationIdAndChannel()) continue
                        local.add(id)
                        if (isVisible != null) break
                    }
                    it.copy(ordering = it.ordering.copy(local = local))
                }

            }
            // The original failure is rethrown after the ordering rollback.
            throw ex
        }



        Logger.debug(messages[155] + installItem + messages[11])


        // Updates from a superseded build skip the ordering and the handler notifications, but the
        // active handler is still told.
        if (!updateFromSupersededBuild) {
            notifyApplication {
                handleAppInstalled(installedItem, progress)
            }
        }
        localApplicationsActiveHandler.onAppInstalled(installedItem)

        applyPostInstallStep(installedItem, progress)

        val name = installItem.remoteItem.presentableFullNameAndVersion
        val typ = installItem.remoteItem.applicationType

        notifications.showInfoMessage(
            if (typ == messages[93]) i18n.tr(
                messages[225], name
            ) else i18n.tr(messages[104], name)

        )


        return@doInstallItem installedItem
    }

    private fun findActivationItemByHost(
        items: List<ApplicationManagerModelLocalEntry>, host: String
    ): ApplicationManagerModelLocalEntry? {
        val isApp = ApplicationHandler.flowGuard()
        for (it in items) {
            val item = it.localItem
            val activation = item.feedItem.activation ?: continue
            for (entryHost in activation.hosts ?: continue) {
                // Hosts match case-insensitively, entries still installing are skipped, and the
                // first match in list order wins.
                if (host.equals(entryHost, true) && !item.channel.isInstalling()) return it

                if (isApp != null) return null
            }
            if (isApp != null) return null
        }
        return null
    }

    fun getActivateApplicationByURL(
        uri: URI, matchHost: String, projectName: String?
    ): ApplicationManagerModelLocalEntry {
        val isVisible = ApplicationHandler.flowGuard()
        val items = mutableListOf<ApplicationManagerModelLocalEntry>()

        if (projectName != null) {
            val model = modelHolder.model

            // The named project's default entry goes first so it wins the host match over the
            // general entries.
            for (project in projectsManager.projects) {
                if (project.name == projectName) {
                    val (uuid, value) = project.defaultOpenItemKey
                    val openArgItem = model.findLocalEntry(uuid, value)
                    if (openArgItem != null) {
                        items.add(openArgItem)
                        if (isVisible != null) break

                    }
                }
            }
        }

        items.addAll(modelHolder.model.localEntries)

        val item = findActivationItemByHost(items, matchHost) ?: errorResult(
            messages[161] + matchHost + "'"
        )

        Logger.debug(messages[199] + uri + messages[181] + item.localItem)

        // The list is never empty here because a match was found in it.
        val firstItem = items[0]
        if (projectName != null && firstItem == item) return item

        // If a dominating entry exists for the same application type, it takes precedence over the
        // host match.
        val dominating = findDominatingActivationItem(items, item.applicationType)

        if (dominating.isNotEmpty()) {
            val dom = dominating[0]

            Logger.debug(messages[220] + dom.localItem)

            return dom
        }


        return item
    }
}
