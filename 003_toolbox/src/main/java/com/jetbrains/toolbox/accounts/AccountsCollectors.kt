package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.util.onChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

/** Sends all accounts of [providers] to [producer] whenever the accounts of [provider] change. */
internal fun accountsFetcher(
  provider: AccountProvider<Account>,
  providers: List<AccountProvider<Account>>,
  producer: ProducerScope<List<Account>>
): suspend CoroutineScope.() -> Unit = {
  provider.accounts.collect {
    producer.send(providers.flatMap { it.accounts.value })
  }
}

/** Tells [accountManager] when [provider] logs a user in; a login finished in the browser shows the window again. */
internal fun accountsCollector(
  provider: AccountProvider<Account>,
  accountManager: AccountManagerImpl
): suspend CoroutineScope.() -> Unit = {
  provider.authState.onChange { old, new ->
    if (new == AuthState.LOGGED_IN && old != AuthState.LOGGED_IN) {
      accountManager._loggedIn.emit(Unit)
      if (old == AuthState.OPENED_BROWSER) accountManager.uiGlobalState.showWindow()
    }
  }
}
