package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.InstallationHistory
import com.jetbrains.toolbox.datamodel.InstallationHistoryEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toISOString
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * Contains the installation history for the application. It keeps the history in memory and in [myHistoryFilePath] in sync
 * and exposes only read operations on it.
 * The @See [myItems] hold the builds from the history, with the current build being at index [0].
 */
open class LocalApplicationsHistory(
    private val myHistoryFilePath: File,
    private var myHistory: InstallationHistory
) {
    private val myItems = mutableListOf<RemoteFeedItem>()

    companion object {
        // Log and error messages are kept encoded and decoded once when the class is loaded
        private val messages: Array<String> =
            (decodeMessages("", 9, 84) + decodeMessages("", 5, 57)).toTypedArray()

        fun fromFile(path: File): LocalApplicationsHistory = LocalApplicationsHistory(path, loadHistory(path))

        private fun loadHistory(path: File) =
            try {
                jsonx.decodeFromString(
                    InstallationHistory.serializer(),
                    path.readText()
                )
            } catch (e: Throwable) {
                InstallationHistory().apply { saveHistory(path, this) }
            }

        private fun saveHistory(path: File, history: InstallationHistory) {
            path.writeText(jsonx.encodeToString(InstallationHistory.serializer(), history))
        }

        // Splits a blob into chunks, each one prefixed by its length except the first, and decodes every chunk
        private fun decodeMessages(blob: String, firstLength: Int, key: Int): List<String> {
            val decoded = mutableListOf<String>()
            var start = 0
            var length = firstLength
            while (true) {
                decoded.add(decodeMessage(key, blob.substring(start, start + length)))
                start += length
                if (start >= blob.length) return decoded
                length = blob[start].code
                start++
            }
        }

        private fun decodeMessage(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 41
                    1 -> 46
                    2 -> 98
                    3 -> 87
                    4 -> 120
                    5 -> 100
                    else -> 49
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    val history: List<InstallationHistoryEntry>
        get() = myHistory.history
    val items: List<RemoteFeedItem>
        get() = myItems

    init {
        run loadItems@{
            myHistory.history.forEach {
                if (!it.item.isValid()) {
                    Logger.debug(messages[2])
                    return@forEach
                }
                try {
                    analyzeNewEntry(it)
                } catch (e: Throwable) {
                    Logger.debug(e.message)
                    myItems.clear()
                    myHistory = InstallationHistory()
                    return@loadItems
                }
            }
        }
    }


    /**
     * Add a new entry to the history so long as it represents valid data.
     * If this fails the history will be reset, and the failure will be logged.
     * An Install entry starts a new history.
     */
    fun addHistoryEntry(
        item: LocalFeedItem,
        action: HistoryAction,
        timestamp: Instant = Instant.now()
    ) {
        if (action == HistoryAction.Install) {
            myHistory = InstallationHistory()
            myItems.clear()
        }

        val timeStamp = timestamp.toISOString()
        val newHistoryItem = InstallationHistoryEntry(
            action,
            item.feedItem,
            timeStamp
        )

        try {
            analyzeNewEntry(newHistoryItem)
            myHistory.history.add(newHistoryItem)
            saveHistory(myHistoryFilePath, myHistory)
        } catch (e: Throwable) {
            Logger.debug(
                e,
                messages[13]
            )
            myItems.clear()
            myHistory = InstallationHistory()
            try {
                saveHistory(myHistoryFilePath, myHistory)
            } catch (e: Throwable) {
                Logger.error(e, messages[8] + myHistoryFilePath)
            }
        }
    }

    private fun analyzeNewEntry(historyItem: InstallationHistoryEntry) {
        when (historyItem.action) {
            HistoryAction.Install, HistoryAction.Update -> myItems.add(0, historyItem.item)
            HistoryAction.Rollback, HistoryAction.Downgrade -> {
                if (myItems.size < 2) {
                    throw Exception(messages[10] + myHistoryFilePath)
                }
                myItems.removeAt(0)
                if (myItems.first() != historyItem.item) Logger.debug(messages[7] + myItems.first() + messages[5] + historyItem.item)
            }

            else -> Unit
        }
    }

    /*
    Returns the locally available entry whose build matches the rollback item from the history
     */
    fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
        if (feedItemsFromDisk.size < 2) return null

        return getRollbackItem(feedItemsFromDisk.first().build)?.let {
            feedItemsFromDisk
                .firstOrNull { entry -> entry.build == it.build }
        }
    }

    /*
    Returns the first history item other than the current build that hasn't expired yet
     */
    fun getRollbackItem(currentBuild: String): RemoteFeedItem? {
        return myItems.firstOrNull { it.build != currentBuild && (it.expirationDate == null || !it.expirationDate!!.isBefore(Instant.now())) }
    }

    fun sortDiskItems(feedItemsFromDisk: List<LocalFeedItem>): List<LocalFeedItem> {
        if (feedItemsFromDisk.size < 2) return feedItemsFromDisk

        val unsortedStillAvailable = feedItemsFromDisk.toMutableList()
        val updatedSorted = mutableListOf<LocalFeedItem>()
        myItems.forEach { historyEntry ->
            val equivalents = unsortedStillAvailable.filter { it.build == historyEntry.build }
            updatedSorted.addAll(equivalents)
            unsortedStillAvailable.removeAll(equivalents)
            Logger.debug(messages[17] + historyEntry.applicationType + " " + historyEntry.build + messages[1])
        }
        updatedSorted.addAll(unsortedStillAvailable)

        return updatedSorted
    }

    open fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem {
        // Fall back to the first item on disk, recorded as a new install, when no history item is available locally
        if (myItems.isNotEmpty()) {
            myItems.forEach { myHistoryItem ->
                feedItemsFromDisk.forEach { diskItem ->
                    if (diskItem.build == myHistoryItem.build) {
                        return diskItem
                    }
                }
            }

            Logger.debug(messages[3])
        }

        return feedItemsFromDisk.first().also {
            addHistoryEntry(it, HistoryAction.Install)
        }
    }
}
