package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel

/**
 * The custom-name section of a tool's settings: the name kept in the tool's channel settings ("" for none).
 * A name that differs from the current model's is applied through the rename call given to [onRename]
 * (ApplicationManagerImpl.renameApplication).
 */
class CustomNameSettingsModelSectionProvider(
    private val modelHolder: ApplicationManagerModelHolder,
    private val channelSettings: ChannelSettingsManagerBase,
) : SettingsModelSectionProvider {
    private var rename: suspend (applicationType: String, channelId: String, customName: String) -> Unit = { _, _, _ -> }

    fun onRename(rename: suspend (applicationType: String, channelId: String, customName: String) -> Unit) {
        this.rename = rename
    }

    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val settings = channelSettings.loadChannelSettings(item) ?: return
        model.customName = settings.customName.orEmpty()
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val customName = model.customName ?: return
        val current = modelHolder.getModel().findLocalEntry(item.applicationType, item.channelId)?.settings?.customName
        if (customName == current.orEmpty()) return
        rename(item.applicationType, item.channelId, customName)
    }
}
