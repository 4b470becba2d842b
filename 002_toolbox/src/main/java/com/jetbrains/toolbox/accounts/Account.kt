/*
 * Interface for an account: its id, owning provider, active flag and user information.
 */
package com.jetbrains.toolbox.accounts

public interface Account {
    public val id: String
    public val provider: AccountProvider<Account>
    public val active: Boolean
    public val userInfo: UserInfo
}
