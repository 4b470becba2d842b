/*
 * Forwards into this collector every account list sent by the per-provider coroutines of one
 * channel flow.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<Account>>.emitAccounts(
    providers: List<AccountProvider<Account>>,
    accountManager: AccountManagerImpl
) {
    // emitAll returns only once the channel flow, and so every launched child coroutine,
    // completes.
    emitAll(channelFlow<List<Account>> { accountsProducer(providers, accountManager) })
}
