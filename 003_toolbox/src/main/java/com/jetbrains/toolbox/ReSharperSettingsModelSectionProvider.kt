package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.serialization.json.JsonObject

class ReSharperSettingsModelSectionProvider : SettingsModelSectionProvider {
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        model.resharper = if (item.feedItem.resharper != null) JsonObject(emptyMap()) else null
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    }
}
