/*
 * Serializable record of provider entries and user account records; a missing list decodes as
 * empty.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

@Serializable
public class AccountsJson(
    public val providers: List<ProviderInfo> = emptyList(),
    public val accounts: List<UserInfo> = emptyList()
)
