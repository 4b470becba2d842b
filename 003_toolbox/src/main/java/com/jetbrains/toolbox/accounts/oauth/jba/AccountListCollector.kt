package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class AccountListCollector(private val provider: JetBrainsAccountProviderImpl) :
  FlowCollector<List<JetBrainsAccount>> {
  override suspend fun emit(value: List<JetBrainsAccount>) {
    // Replace the primary account with its updated copy from the new list, if it changed
    provider._primaryAccount.update { old ->
      old?.let { value.firstOrNull { it.id == old.id }?.takeIf { it != old } ?: old }
    }
  }
}
