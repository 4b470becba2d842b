package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.accounts.JetBrainsAccount

/**
 * Determines whether a provided account matches the underlying
 * [JetBrainsAccount] instance's identifier.
 */
internal class RemovedAccountMatcher(private val account: JetBrainsAccount) :
  (JetBrainsAccount) -> Boolean {
  override fun invoke(candidate: JetBrainsAccount): Boolean = candidate.id == account.id
}
