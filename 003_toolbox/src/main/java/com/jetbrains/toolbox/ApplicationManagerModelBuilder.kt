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
                openItems.add(entry.getLocalItem())
            }
            entry.setOpenItems(openItems)
        }
    }

    private fun resolvePatches(localItems: List<LocalFeedItem>,
                               patches: List<RemotePatchItem>,
                               myInstalledEntries: List<ApplicationManagerModelLocalEntry>,
                               myRemoteEntries: List<ApplicationManagerModelRemoteEntry>) {
        for (entry in myInstalledEntries) {
            val graph = ApplicationPackagePatchesGraph(localItems, patches)
            entry.setPatches(graph)
        }
    }

    private fun scanRemoteItems(remoteFeed: List<RemoteFeedItem>,
                                myInstalledEntries: MutableList<ApplicationManagerModelLocalEntry>,
                                myRemoteEntries: MutableList<ApplicationManagerModelRemoteEntry>) {
        val remoteItems = remoteFeed.sortedWith(RemoteFeedItem.compareByNameAndVersion)
        val processedIds = mutableSetOf<Pair<Any, Pair<Int, Int>>>()
        for (remoteFeedItem in remoteItems) {
            val expiration = remoteFeedItem.getExpirationDate()
            if (expiration != null && expiration < Instant.now()) continue
            val key = remoteFeedItem.getApplicationType() to (remoteFeedItem.qualityOrder() to remoteFeedItem.versionOrder())
            if (!processedIds.add(key)) continue
            var found = false
            for (entry in myInstalledEntries) {
                found = entry.includeRemoteItem(remoteFeedItem) or found
            }
            for (entry in myRemoteEntries) {
                found = entry.includeRemoteItem(remoteFeedItem) or found
            }
            if (!found) {
                val entry = ApplicationManagerModelRemoteEntry(remoteFeedItem)
                myRemoteEntries.add(entry)
            }
        }
        for (entry in myRemoteEntries) {
            entry.sortItems()
        }
        for (activeEntry in myInstalledEntries) {
            for (remoteEntry in myRemoteEntries) {
                if (remoteEntry.getApplicationType() == activeEntry.getApplicationType()) {
                    if (activeEntry.isDetected()) {
                        val buildToReinstall = remoteEntry.findReinstallItem(activeEntry.getRootItem().getBuild())
                        if (buildToReinstall != null) {
                            activeEntry.addReinstallItem(buildToReinstall)
                        }
                    }
                    remoteEntry.markInstalledBuild(activeEntry.getLocalItem().getBuild())
                }
            }
        }
    }

    private fun setSettingsModel(settingsModelSectionProviders: List<SettingsModelSectionProvider>,
                                 myInstalledEntries: List<ApplicationManagerModelLocalEntry>) {
        for (entry in myInstalledEntries) {
            if (entry.isDetected() || entry.isInstalling()) continue

            val channel = entry.getChannel()
            val model = ToolSettingsModel()
            for (provider in settingsModelSectionProviders) {
                try {
                    provider.generateModelSettingsSection(entry.getLocalItem(), model)
                } catch (t: Throwable) {
                    Logger.error("${STRINGS[5]}$provider${STRINGS[11]}$channel${STRINGS[7]}${t.message}")
                }
            }
            entry.setSettingsModel(model)
        }
    }

    private fun loadLocalSettingsAndHistory(myInstalledEntries: List<ApplicationManagerModelLocalEntry>) {
        for (entry in myInstalledEntries) {
            val channel = entry.getChannel()
            val itemsSize = entry.getInstalledItems().size
            Logger.info("${STRINGS[10]}$channel${STRINGS[16]}$itemsSize")

            entry.setInstalling(locals.isInstalling(entry.getChannel()))

            val settings = if (!entry.isDetected())
                try {
                    channelSettings.loadChannelSettings(channel)
                }
                catch (t: Throwable) {
                    Logger.error(t, "${STRINGS[1]}$channel${STRINGS[18]}${t.message}${STRINGS[12]}")
                    ChannelSettings(UpdateFilter(entry.getApplicationType()))
                }
            else
                null
            val rootItem = historyHolder.getHistory(entry.getChannel())
            entry.setRootFeedItem(rootItem)
            entry.loadSettings(settings)
            entry.loadHistory(rootItem)
        }
    }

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

    private fun scanInstalledApps(localFeed: List<LocalFeedItem>,
                                  myEntries: MutableList<ApplicationManagerModelLocalEntry>,
                                  settingsManager: SettingsManager) {
        for (localItem in localFeed) {
            var hasExistingEntry = false
            var hasDetectedSameAppType = false
            for (entry in myEntries) {
                hasExistingEntry = entry.includeLocalItem(localItem) or hasExistingEntry
                hasDetectedSameAppType = hasDetectedSameAppType or (entry.getApplicationType() == localItem.getApplicationType() && !entry.isDetected())
            }
            if (!hasExistingEntry) {
                val index: Int = (settingsManager.getSettings().getValue() as SelfSettings).getOrderingIndex(localItem.getApplicationType(), localItem.getChannelId());
                val newEntry = ApplicationManagerModelLocalEntry(localItem)
                newEntry.setIndex(index)
                newEntry.setPromoteUninstall(hasDetectedSameAppType && localItem.isDetected())
                myEntries += newEntry
            }
        }
    }

    private fun scanInstallingApps(installing: List<LocalFeedItem>, myEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        for (localItem in installing) {
            val newEntry = ApplicationManagerModelLocalEntry(localItem)
            val index: Int = (settingsManager.getSettings().getValue() as SelfSettings).getOrderingIndex(localItem.getApplicationType(), localItem.getChannelId());
            newEntry.setIndex(index)
            myEntries += newEntry
        }
    }

    companion object {
        // Message table, stored encoded as length-prefixed chunks in two parts with different keys
        private val STRINGS: Array<String?> = decodeTable()

        private fun decodeTable(): Array<String?> {
            val table = arrayOfNulls<String>(19)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 21
            var key = 42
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
            return String(chars).intern()
        }
    }
}
