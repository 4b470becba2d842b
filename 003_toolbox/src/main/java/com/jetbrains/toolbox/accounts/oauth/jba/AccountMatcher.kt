package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.JetBrainsAccount

/**
 * Determines whether a provided account identifier matches the underlying
 * [Account] instance's.
 */
internal class AccountMatcher(private val account: Account) : (JetBrainsAccount) -> Boolean {
  override fun invoke(candidate: JetBrainsAccount): Boolean = candidate.id == account.id
}
