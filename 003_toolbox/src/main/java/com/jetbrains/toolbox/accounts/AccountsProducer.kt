/*
 * Starts two coroutines per provider, one fetching its accounts and one collecting them, both
 * children of this producer scope.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal suspend fun ProducerScope<List<Account>>.accountsProducer(
    providers: List<AccountProvider<Account>>,
    accountManager: AccountManagerImpl
) {
    // An empty provider list launches nothing.
    providers.forEach { provider ->
        launch(block = accountsFetcher(provider, providers, this))
        launch(block = accountsCollector(provider, accountManager))
    }
}
