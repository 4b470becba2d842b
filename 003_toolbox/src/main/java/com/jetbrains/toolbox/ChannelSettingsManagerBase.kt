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

    // [update] changes the settings in place, or returns the changed copy (callers do both)
    suspend fun updateSettings(channel: LocalChannel, update: (ChannelSettings) -> Any?) {
        // Load settings
        val currentSettings = loadChannelSettings(channel) ?: ChannelSettings()
        // Update settings
        val updatedSettings = update(currentSettings) as? ChannelSettings ?: currentSettings
        // Save updated settings
        saveChannelSettings(channel, updatedSettings)
    }
}
