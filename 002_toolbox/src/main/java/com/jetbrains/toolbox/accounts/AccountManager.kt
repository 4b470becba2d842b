/*
 * Interface for a coordinator that holds the registered account providers and all their accounts
 * as state flows and emits Unit events on a loggedIn shared flow. It also handles protocol URIs
 * and serves as a coroutine scope. Providers are added or removed one at a time, and a Space
 * provider can be built from a domain URL.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.ProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

public interface AccountManager: ProtocolHandler, CoroutineScope {
    public val providers: StateFlow<List<AccountProvider<Account>>>
    public val accounts: StateFlow<List<Account>>

    public val loggedIn: SharedFlow<Unit>

    public fun registerProvider(provider: AccountProvider<out Account>)
    public fun unregisterProvider(provider: AccountProvider<out Account>)

    public fun registerSpaceProvider(domainUrl: String): SpaceAccountProvider
}
