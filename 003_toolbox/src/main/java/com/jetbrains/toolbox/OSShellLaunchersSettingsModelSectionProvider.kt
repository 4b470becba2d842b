package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ShellScriptsModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class OSShellLaunchersSettingsModelSectionProvider(
        private val selfSettings: SettingsManagerImpl,
        private val resolver: OSShellLaunchersScriptNameResolver
) : SettingsModelSectionProvider {

    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val shellLinksFolder = selfSettings.shellLinksFolderOrDefault
        model.shellScripts = ShellScriptsModel(
            enabled = item.isInstalled && item.feedItem.intelliJPlatform != null,
            enabledControlsVisible = shellLinksFolder != null,
            folder = shellLinksFolder,
            default = resolver.resolveDefaultItemPath(item),
            current = resolver.resolveItemPath(item)
        )
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    }
}
