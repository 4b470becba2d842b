package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// Replaces the account with the same id, appending the updated one at the end.
fun <A : Account> MutableStateFlow<List<A>>.updateInPlace(updatedAccount: A): MutableStateFlow<List<A>> = apply {
    update { accounts ->
        accounts.filterNot { it.id == updatedAccount.id } + updatedAccount
    }
}

// Replaces the provider with the same id, putting the updated one first.
fun <A : Account> MutableStateFlow<List<AccountProvider<A>>>.updateInPlace(updatedProvider: AccountProvider<A>): MutableStateFlow<List<AccountProvider<A>>> =
    apply {
        update { providers ->
            listOf(updatedProvider) + providers.filterNot { it.id == updatedProvider.id }
        }
    }
