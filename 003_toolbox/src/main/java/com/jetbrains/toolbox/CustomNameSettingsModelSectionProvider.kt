package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel

/**
 * The custom-name section of a tool's settings. The name is kept in the tool's channel settings and reaches
 * the window through the model's local entry ([ApplicationManagerModelHolder]); renaming goes through
 * ApplicationManagerImpl.renameApplication. The settings model has no field for it, so this section adds
 * nothing to the model and applies nothing from it.
 */
class CustomNameSettingsModelSectionProvider(
    private val modelHolder: ApplicationManagerModelHolder,
) : SettingsModelSectionProvider {
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    }
}
