package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.FreshnessPeriod
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.update

/**
 * Tells which tools are new: a tool is fresh for [FRESH_PERIOD] after its launch date in the feed. How far the
 * user has come to know it (unseen, revealed, installed) only moves forward and is kept in the storage.
 */
class ToolFreshnessManager(private val storageManager: StorageManager) {

    /** The freshness of [item] and until when it lasts; null for a tool the feed gives no launch date. */
    fun getFreshnessPeriodFor(item: ApplicationManagerModelRemoteFeedItem): FreshnessPeriod? {
        val launched = item.launched ?: return null
        return storageManager.storage.value.toolFreshness[item.applicationType]
            ?: FreshnessPeriod(Freshness.Unseen, launched.plus(FRESH_PERIOD))
    }

    fun isFresh(item: ApplicationManagerModelRemoteFeedItem): Boolean =
        getFreshnessPeriodFor(item)?.let { Instant.now().isBefore(it.until) } == true

    fun canUpgradeFreshness(item: ApplicationManagerModelRemoteFeedItem, freshness: Freshness): Boolean {
        val current = getFreshnessPeriodFor(item) ?: return false
        return freshness > current.freshness
    }

    fun upgradeFreshness(item: ApplicationManagerModelRemoteFeedItem, freshness: Freshness) {
        val current = getFreshnessPeriodFor(item) ?: return
        if (freshness <= current.freshness) return
        storageManager.storage.update {
            it.copy(toolFreshness = it.toolFreshness + (item.applicationType to current.copy(freshness = freshness)))
        }
    }

    private companion object {
        val FRESH_PERIOD: Duration = Duration.ofDays(30)
    }
}
