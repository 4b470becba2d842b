/*
 * Builds an ApplicationManagerModel from local feeds (installed, detected, installing), the remote
 * feed and patches by running a fixed sequence of passes over two mutable entry lists. Local
 * entries are created first. Later passes then attach channel settings, history, settings
 * sections, remote builds, patch graphs and open items to them. Remote items that no existing
 * entry accepts become new remote entries. Both lists are sorted last, and log text is taken by
 * index from a string table decoded once in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.UpdateFilter
import java.time.Instant
import org.tinylog.kotlin.Logger

class ApplicationManagerModelBuilder(private val settingsManager: SettingsManager,
                                     private val channelSettings: ChannelSettingsManagerBase,
                                     private val historyHolder: LocalApplicationsHistoryHolder,
                                     private val locals: LocalChannelProvider) {

    /**
     * Order matters here. loadLocalSettingsAndHistory sets isInstalling, which setSettingsModel
     * reads to skip entries. scanRemoteItems needs every local entry to exist so includeRemoteItem
     * can claim matching remote items before leftovers become remote entries. Installed items are
     * scanned before detected ones, so a detected item already included by an installed entry
     * creates no entry of its own.
     */
    fun buildModel(remoteFeed: List<RemoteFeedItem>, remotePatches: List<RemotePatchItem>,
                   localInstallingItems: List<LocalFeedItem>, localInstalledFeed: List<LocalFeedItem>,
                   localDetectedFeed: List<LocalFeedItem>, fullLocalDetectedFeed: List<LocalFeedItem>,
                   settingsModelSectionProviders: List<SettingsModelSectionProvider>)
            : ApplicationManagerModel {
        val myInstalledEntries = mutableListOf<ApplicationManagerModelLocalEntry>()
        val myRemoteEntries = mutableListOf<ApplicationManagerModelRemoteEntry>()

        scanInstalledApps(localInstalledFeed,
                myInstalledEntries, settingsManager)
        scanInstalledApps(localDetectedFeed,
                myInstalledEntries, settingsManager);
        scanInstallingApps(localInstallingItems, myInstalledEntries)
        loadLocalSettingsAndHistory(myInstalledEntries)
        setSettingsModel(settingsModelSectionProviders, myInstalledEntries)
        scanRemoteItems(remoteFeed, myInstalledEntries, myRemoteEntries)
        resolvePatches(localInstalledFeed, remotePatches, myInstalledEntries, myRemoteEntries)
        // Open items are looked up in fullLocalDetectedFeed, not in the localDetectedFeed used
        // above to create entries.
        setOpenItems(fullLocalDetectedFeed, myInstalledEntries)
        finalizeLocals(myInstalledEntries)
        finalizeRemotes(myRemoteEntries)

        return ApplicationManagerModel(myInstalledEntries, myRemoteEntries)
    }

    private fun setOpenItems(localDetectedFeed: List<LocalFeedItem>,
                             myInstalledEntries: List<ApplicationManagerModelLocalEntry>) {
        for (entry in myInstalledEntries) {
            val openItems = ArrayList<LocalFeedItem>()
            openItems.addAll(ReSharperInstaller.getOpenFeedItems(localDetectedFeed, entry))
            if (openItems.isEmpty()) {
                openItems.add(entry.localItem)
            }
            entry.setOpenItems(openItems)
        }
    }

    private fun resolvePatches(localItems: List<LocalFeedItem>,
                               patches: List<RemotePatchItem>,
                               myInstalledEntries: List<ApplicationManagerModelLocalEntry>,
                               myRemoteEntries: List<ApplicationManagerModelRemoteEntry>) {
        // Each entry gets its own graph instance, built from all local items and all patches
        // rather than from a per-entry subset.
        for (entry in myInstalledEntries) {
            val graph = ApplicationPackagePatchesGraph(localItems, patches)
            entry.setPatches(graph)
        }
    }

    private fun scanRemoteItems(remoteFeed: List<RemoteFeedItem>,
                                myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>,
                                myRemoteEntries: MutableList<ApplicationManagerModelRemoteEntry>) {
        // Because of this sort, when several remote items share the key built below, only the
        // first in name-and-version order is processed.
        val remoteItems = remoteFeed.sortedWith(RemoteFeedItem.compareByNameAndVersion)
        // Key is applicationType paired with (qualityOrder, versionOrder); two items of one type
        // with equal quality and version orders give the same key, so processedIds.add returns
        // false for the second and it is skipped.
        val processedIds = mutableSetOf<Pair<Any, Pair<Int, Int>>>()
        for (remoteFeedItem in remoteItems) {
            val expiration = remoteFeedItem.expirationDate
            // A past expirationDate drops the item; a null expiration keeps it.
            if (expiration != null && expiration < Instant.now()) continue
            val key = remoteFeedItem.applicationType to (remoteFeedItem.qualityOrder() to remoteFeedItem.versionOrder())
            if (!processedIds.add(key)) continue
            var found = false
            // `or` does not short-circuit, so every entry is offered the item even after one has
            // accepted it, and several entries may include the same item.
            for (entry in myInstalledEntries) {
                found = entry.includeRemoteItem(remoteFeedItem) or found
            }
            for (entry in myRemoteEntries) {
                found = entry.includeRemoteItem(remoteFeedItem) or found
            }
            // Only an item that no local or remote entry accepted starts a new remote entry; later
            // items can then join it through the loop above.
            if (!found) {
                val entry = ApplicationManagerModelRemoteEntry(remoteFeedItem)
                myRemoteEntries.add(entry)
            }
        }
        for (entry in myRemoteEntries) {
            entry.sortItems()
        }
        // For each local/remote pair of the same applicationType, a detected local entry may gain
        // a reinstall build looked up by its rootItem build, and the remote entry is told the
        // local entry's build either way.
        for (activeEntry in myInstalledEntries) {
            for (remoteEntry in myRemoteEntries) {
                if (remoteEntry.applicationType == activeEntry.applicationType) {
                    if (activeEntry.isDetected) {
                        val buildToReinstall = remoteEntry.findReinstallItem(activeEntry.rootItem.build)
                        if (buildToReinstall != null) {
                            activeEntry.addReinstallItem(buildToReinstall)
                        }
                    }
                    remoteEntry.markInstalledBuild(activeEntry.localItem.build)
                }
            }
        }
    }

    /**
     * Detected and installing entries get no settings model. For the others, all providers fill
     * one shared ToolSettingsModel in list order; a provider that throws is logged and skipped, so
     * later providers still run and the entry still receives the partly filled model.
     */
    private fun setSettingsModel(settingsModelSectionProviders: List<SettingsModelSectionProvider>,
                                 myInstalledEntries: List<ApplicationManagerModelLocalEntry>) {
        for (entry in myInstalledEntries) {
            if (entry.isDetected || entry.isInstalling) continue

            val channel = entry.channel
            val model = ToolSettingsModel()
            for (provider in settingsModelSectionProviders) {
                try {
                    provider.generateModelSettingsSection(entry.localItem, model)
                } catch (t: Throwable) {
                    Logger.error("${STRINGS[5]}$provider${STRINGS[11]}$channel${STRINGS[7]}${t.message}")
                }
            }
            entry.setSettingsModel(model)
        }
    }

    /**
     * Sets isInstalling for every entry and loads channel settings only for non-detected ones
     * (detected entries pass null to loadSettings). A failed load is logged and replaced by
     * ChannelSettings with a default UpdateFilter, so one broken channel does not stop the build.
     */
    private fun loadLocalSettingsAndHistory(myInstalledEntries: List<ApplicationManagerModelLocalEntry>) {
        for (entry in myInstalledEntries) {
            val channel = entry.channel
            val itemsSize = entry.installedItems.size
            Logger.info("${STRINGS[10]}$channel${STRINGS[16]}$itemsSize")

            entry.isInstalling = locals.isInstalling(entry.channel)

            val settings = if (!entry.isDetected)
                try {
                    channelSettings.loadChannelSettings(channel)
                }
                catch (t: Throwable) {
                    Logger.error(t, "${STRINGS[1]}$channel${STRINGS[18]}${t.message}${STRINGS[12]}")
                    ChannelSettings(UpdateFilter())
                }
            else
                null
            // The same history item is stored as root and loaded as history; scanRemoteItems later
            // reads rootItem.build for reinstall lookups.
            val rootItem = historyHolder.getHistory(entry.channel)
            entry.setRootFeedItem(rootItem)
            entry.loadSettings(settings)
            entry.loadHistory(rootItem)
        }
    }

    /**
     * Sorts the items inside each entry, then reorders the list in place; this list object is what
     * ApplicationManagerModel receives.
     */
    private fun finalizeLocals(entries: MutableList<ApplicationManagerModelLocalEntry>) {
        for (entry in entries) {
            entry.sortItems()
        }
        entries.sortWith(ApplicationManagerModelLocalEntry.compareForFeed)
    }

    private fun finalizeRemotes(entries: MutableList<ApplicationManagerModelRemoteEntry>) {
        for (entry in entries) {
            entry.sortItems()
        }
        entries.sortWith(ApplicationManagerModelRemoteEntry.compareForFeed)
    }

    /**
     * Each local item is offered to every existing entry; only if none includes it is a new entry
     * made, indexed by the ordering settings for its type and channel id. promoteUninstall is set
     * only when the new item is detected and a non-detected entry of that type already exists.
     */
    private fun scanInstalledApps(localFeed: List<LocalFeedItem>,
                                  myEntries: MutableList<ApplicationManagerModelLocalEntry>,
                                  settingsManager: SettingsManager) {
        for (localItem in localFeed) {
            var hasExistingEntry = false
            var hasDetectedSameAppType = false
            for (entry in myEntries) {
                hasExistingEntry = entry.includeLocalItem(localItem) or hasExistingEntry
                hasDetectedSameAppType = hasDetectedSameAppType or (entry.applicationType == localItem.applicationType && !entry.isDetected)
            }
            if (!hasExistingEntry) {
                val index: Int = settingsManager.settings.value.getOrderingIndex(localItem.applicationType, localItem.channelId);
                val newEntry = ApplicationManagerModelLocalEntry(localItem)
                newEntry.index = index
                newEntry.promoteUninstall = hasDetectedSameAppType && localItem.isDetected
                myEntries += newEntry
            }
        }
    }

    /**
     * Unlike scanInstalledApps, installing items are never offered to existing entries, so each
     * one always gets a new entry.
     */
    private fun scanInstallingApps(installing: List<LocalFeedItem>, myEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        for (localItem in installing) {
            val newEntry = ApplicationManagerModelLocalEntry(localItem)
            val index: Int = settingsManager.settings.value.getOrderingIndex(localItem.applicationType, localItem.channelId);
            newEntry.index = index
            myEntries += newEntry
        }
    }

    companion object {
        // Message table, stored encoded as length-prefixed chunks in two parts with different keys
        private val STRINGS: Array<String?> = decodeTable()

        /**
         * Decodes chunks in sequence into successive table slots, switching once to a second part
         * with its own key and first-chunk length, and returns when that part is used up. The 19
         * slots bound the total chunk count across both parts.
         */
        private fun decodeTable(): Array<String?> {
            val table = arrayOfNulls<String>(19)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 21
            var key = 42
            // Starting at -1 and incrementing at the top makes the first chunk start at 0 and
            // later steps over the length char after each chunk.
            var pos = -1
            var lastPart = false
            while (true) {
                pos++
                table[count++] = decodeString(key, prepareChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < dataLength) {
                    // the char after each chunk holds the length of the next one
                    chunkLength = data[pos].code
                    continue
                }
                if (lastPart) {
                    return table
                }
                data = ""
                dataLength = data.length
                chunkLength = 17
                key = 31
                pos = -1
                lastPart = true
            }
        }

        /**
         * Only a one-char string changes: its char is XORed with 0x2e before decodeString runs;
         * longer strings pass through as they are.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask that cycles over seven values
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Example: index 8 gives 8 % 7 = 1, so mask 56; with key 42 the char is XORed with
                // 42 xor 56 = 18.
                val mask = when (index % 7) {
                    0 -> 40
                    1 -> 56
                    2 -> 58
                    3 -> 10
                    4 -> 112
                    5 -> 63
                    else -> 46
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded strings share one pooled instance.
            return String(chars).intern()
        }
    }
}
