package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

interface SettingsManager : CoroutineScope {

    /**
     * Contains all the settings
     */
    val settings: MutableStateFlow<SelfSettings>

    /**
     * Fires a signal with a progress message when the progress on a modal window should be updated
     */
    val onModalActionProgress: Slot<String>

    /**
     * Fires when a modal window is finished
     */
    val onModalActionFinished: Slot<Unit>

    /**
     * Fires a signal when the application needs credentials for an authenticated connection through the proxy
     */
    val onProxyCredentialsRequired: Slot<String>

    /**
     * The password for the proxy
     */
    val proxyPassword: String

    /**
     * Signals a proxy authentication
     */
    val proxyCredentialsRequired: Signal<String>

    fun setUpdateEverythingAutomatically(enabled: Boolean) =
        settings.update { it.copy(tools = it.tools.copy(updateAllAutomatically = enabled)) }

    /** Keeps the previous build of each tool (to roll back to), or only the current one. */
    fun setChannelHistoryEnabled(enabled: Boolean) =
        settings.update { it.copy(channelHistory = if (enabled) 2 else 1) }

    fun setRestartDock(enabled: Boolean) =
        settings.update { it.copy(tools = it.tools.copy(restartDockWhenUpdated = enabled)) }

    fun setShellScriptsEnabled(enabled: Boolean) =
        settings.update { it.copy(shellScripts = it.shellScripts.copy(enabled = enabled)) }
}
