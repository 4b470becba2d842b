package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

abstract class ChannelSettingsManagerBase()
{
    abstract fun loadChannelSettings(channel: LocalChannel): ChannelSettings?

    fun loadChannelSettings(item: LocalFeedItem): ChannelSettings? {
        return loadChannelSettings(item.channel)
    }

    abstract suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?)

    suspend fun saveChannelSettings(item: LocalFeedItem, settings: ChannelSettings?) {
        return saveChannelSettings(item.channel, settings)
    }

    suspend fun updateSettings(channel: LocalChannel, update: (ChannelSettings) -> Unit) {
        // Load settings
        val currentSettings = loadChannelSettings(channel) ?: ChannelSettings()
        // Update settings
        update(currentSettings)
        // Save updated settings
        saveChannelSettings(channel, currentSettings)
    }
}
