package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction

/**
 * Handles active app changes.
 *
 * @property settings           Toolbox settings.
 * @property historyHolder      Application history holder.
 */
class LocalApplicationsActiveHandler(
    private val settings: ChannelSettingsManagerBase,
    private val historyHolder: LocalApplicationsHistoryHolder
)
{
    /** Called on application installation. */
    fun onAppInstalled(item: LocalFeedItem) {
        historyHolder
            .getHistory(item.channel)
            .addHistoryEntry(item, HistoryAction.Install)
    }

    /** Called on application removal. */
    fun onAppRemoved(item: LocalFeedItem) {
        historyHolder.deleteEntry(item.channel)
    }

    /** Called on application update. */
    fun onAppUpdate(newActiveItem: LocalFeedItem)
    {
        historyHolder
            .getHistory(newActiveItem.channel)
            .addHistoryEntry(newActiveItem, HistoryAction.Update)
    }

    /** Called on application rollback. */
    fun onAppRollback(
        rollbackFrom: LocalFeedItem,
        rollbackTo: LocalFeedItem,
        instant: Boolean = true
    ) {
        historyHolder
            .getHistory(rollbackTo.channel)
            .addHistoryEntry(
                rollbackTo,
                if (instant) HistoryAction.Rollback else HistoryAction.Downgrade)
    }
}
