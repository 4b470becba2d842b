package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.JetBrainsAccount

/**
 * Determines whether a provided account identifier matches the underlying
 * [Account] instance's.
 */
internal class AccountMatcher(private val account: Account) : (JetBrainsAccount) -> Boolean {
  override fun invoke(p1: JetBrainsAccount): Boolean = p1.id == account.id
}
