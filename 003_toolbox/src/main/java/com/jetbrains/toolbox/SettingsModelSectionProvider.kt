package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel

/** One section of a tool's settings page: fills it from the tool, and applies what the user changed in it. */
interface SettingsModelSectionProvider {
    fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)

    suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel)
}
