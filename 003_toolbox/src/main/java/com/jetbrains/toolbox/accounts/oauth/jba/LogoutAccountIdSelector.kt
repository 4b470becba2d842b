package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.accounts.JetBrainsAccount

/**
 * Maps an account to its id.
 * Used for logout requests.
 */
private object LogoutAccountIdSelector : (JetBrainsAccount) -> CharSequence {
  override fun invoke(account: JetBrainsAccount): CharSequence {
    return account.id
  }
}
