/*
 * Factory contract that turns a configuration value into an account provider.
 */
package com.jetbrains.toolbox.accounts

interface AccountProviderManager<out AP : AccountProvider<*>, in C> {
    fun createProvider(config: C): AP
}
