/*
 * Supplies the setup body of a Compose DisposableEffect: it connects the settings manager's
 * proxy-credentials callback to a ProxyCredentialsCollector and returns the resulting
 * Subscription.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription
import navigation.NavigatorImpl

/** Registers ToolboxWindow's proxy credentials listener and returns its subscription. */
internal class ProxyCredentialsEffect(
    private val toolboxWindow: ToolboxWindow,
    private val navigator: NavigatorImpl,
    ) : (DisposableEffectScope) -> Subscription<String> {
    override fun invoke(scope: DisposableEffectScope): Subscription<String> {
        val collector = ProxyCredentialsCollector(toolboxWindow, navigator)
        // The scope argument goes unused; every event from this registration passes its proxy URL
        // to the same collector.
        return toolboxWindow.settingsManager.onProxyCredentialsRequired { collector.collect(it) }
    }
}
