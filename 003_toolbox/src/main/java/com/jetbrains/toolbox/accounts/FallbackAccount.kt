package com.jetbrains.toolbox.accounts

private class FallbackAccount(override val userInfo: UserInfo, override val provider: AccountProvider<FallbackAccount>) :
    Account {
    override val id: String = userInfo.id
    val active = true
}
