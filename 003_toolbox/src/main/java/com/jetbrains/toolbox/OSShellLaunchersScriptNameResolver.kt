/*
 * Works out the shell launcher script name for a local tool. resolveItemPath prefers the name kept
 * in the tool's channel settings when isAllowedFilename accepts it, and otherwise falls back to
 * resolveDefaultItemPath; on Windows it then appends strings[1]. toSettingName removes that suffix
 * again, so a path from resolveItemPath maps back to its stored form.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData

class OSShellLaunchersScriptNameResolver(
    private val channelSettings: ChannelSettingsManagerBase
) {
    fun resolveItemPath(item: LocalFeedItem) : String? {
        // Without channel settings there is no path at all, not even the default.
        val settings = channelSettings.loadChannelSettings(item) ?: return null
        val customShellScript = readShellScriptSetting(settings)
        val shellScript = customShellScript ?: resolveDefaultItemPath(item) ?: return null
        return if (OS.isWindows())
            shellScript + strings[1]
        else
            shellScript
    }

    /** [path] as [resolveItemPath] gives it, in the form that the channel settings keep. */
    fun toSettingName(path: String): String =
        if (OS.isWindows()) path.removeSuffix(strings[1]) else path

    private fun readShellScriptSetting(settings: ChannelSettings): String? {
        val script = settings.shellScript ?: ""
        return if (isAllowedFilename(script)) script else null
    }

    fun resolveDefaultItemPath(item: LocalFeedItem) : String? {
        if (!item.isInstalled) {
            return null
        }
        val intelliJPlatform: IntelliJPlatformData? = item.feedItem.intelliJPlatform

        // One channel id adds no suffix; ids starting with strings[9] lose their first three
        // characters, so a six-character one keeps its last three; any other id is used whole.
        val suffix = when {
            item.channelId == strings[2] -> ""
            item.channelId.startsWith(strings[9]) -> item.channelId.substring(3)
            else -> item.channelId
        }

        // Platform data's script name wins over the lowercased application type.
        return (intelliJPlatform?.shellScriptName
            ?: item.feedItem.applicationType.lowercase()) + suffix
    }

    companion object {
        private val strings: Array<String> = arrayOf("", "lxejqqGDp", "\u0002=#", "n~]<", "Qv?)d", "S(5v=\$\$G", "E&:u?+5", ",N&01", "xSf8,ftkj", "j=`06ezva", "M\$x6b)", "G>h>")
    }
}
