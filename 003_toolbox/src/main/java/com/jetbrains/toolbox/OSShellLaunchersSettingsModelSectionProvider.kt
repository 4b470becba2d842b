/*
 * Maps the shell-script section of a tool's settings model to and from the resolver and the
 * channel settings. generateModelSettingsSection fills the model with the launcher folder and the
 * default and current names; applyModelSettingsSection takes the edited current name, turns it
 * into the stored form with toSettingName, checks it and saves it to the channel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ShellScriptsModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class OSShellLaunchersSettingsModelSectionProvider(
        private val selfSettings: SettingsManagerImpl,
        private val resolver: OSShellLaunchersScriptNameResolver,
        private val channelSettings: ChannelSettingsManagerBase,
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

    // A changed name is kept in the channel settings as the resolver reads it; the default is kept as no name.
    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val current = model.shellScripts?.current ?: return
        // An unchanged name, still carrying the Windows suffix, writes nothing.
        if (current == resolver.resolveItemPath(item)) return
        val name = resolver.toSettingName(current)
        if (!isAllowedFilename(name)) errorResult("The shell script name is not allowed: $name")
        // The default has no Windows suffix, so it matches the stripped name.
        channelSettings.updateSettings(item.channel) { settings -> settings.copy(shellScript = name.takeIf { it != resolver.resolveDefaultItemPath(item) }) }
    }
}
