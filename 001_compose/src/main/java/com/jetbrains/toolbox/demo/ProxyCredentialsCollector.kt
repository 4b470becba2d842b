/*
 * Turns each proxy-credentials callback into a coroutine that runs a fresh ProxyCredentialsPrompt
 * for the reported proxy URL.
 */
package com.jetbrains.toolbox.demo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import navigation.NavigatorImpl

/** Bridge listener callback to the suspend prompt flow. */
internal class ProxyCredentialsCollector(
    private val toolboxWindow: ToolboxWindow,
    private val navigator: NavigatorImpl,
    ) {
    fun collect(proxyUrl: String) {
        // The callback can't suspend, so the prompt runs in the window's coroutine scope and
        // collect returns at once.
        toolboxWindow.launch {
            ProxyCredentialsPrompt(toolboxWindow, navigator).prompt(proxyUrl)
        }
    }
}
