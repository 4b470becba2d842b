/*
 * Exposes a JetBrainsAccountInfo as an Account, reading its id and active state from that info on
 * each access.
 */
package com.jetbrains.toolbox.accounts

class JetBrainsAccount(
    override val userInfo: JetBrainsAccountInfo,
    override val provider: AccountProvider<JetBrainsAccount>
) : Account {
    override val id: String
        get() = userInfo.id

    override val active: Boolean
        get() = !userInfo.tokenExpired
}
