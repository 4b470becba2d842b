/*
 * An account that takes its id from its user info and always reports itself active.
 */
package com.jetbrains.toolbox.accounts

internal class FallbackAccount(override val userInfo: UserInfo, override val provider: AccountProvider<FallbackAccount>) :
    Account {
    override val id: String = userInfo.id
    override val active = true
}
