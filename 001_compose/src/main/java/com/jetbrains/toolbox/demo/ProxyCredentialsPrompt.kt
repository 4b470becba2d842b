/*
 * Shows a snackbar offering to edit the settings of a proxy that needs credentials. If the user
 * accepts, it turns the proxy off, and in every case it then opens the proxy section of Settings.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.SnackbarInfo
import compose.views.settings.Fields
import kotlinx.coroutines.flow.update
import navigation.NavigatorImpl
import navigation.Screen

/** Shows proxy credentials prompt, disables the proxy if accepted, then navigates to the proxy settings. */
internal class ProxyCredentialsPrompt(
    private val toolboxWindow: ToolboxWindow,
    private val navigator: NavigatorImpl,
    ) {
    suspend fun prompt(proxyUrl: String) {
        val accepted = toolboxWindow.snackbarManager.showSnackbar(SnackbarInfo.editProxySettings(proxyUrl))
        // Only an explicit true disables the proxy; any other result leaves settings unchanged.
        if (accepted == true) {
            // update applies the copy atomically to the settings flow, so concurrent edits are not
            // overwritten.
            toolboxWindow.settingsManager.settings.update {
                it.copy(proxy = it.proxy.copy(enabled = false))
            }
        }
        // This runs even when the snackbar is dismissed.
        navigator.navigate(Screen.Settings(Fields.Proxy))
    }
}
