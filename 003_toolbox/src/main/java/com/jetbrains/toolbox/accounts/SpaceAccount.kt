package com.jetbrains.toolbox.accounts

/** An account of a Space instance. */
class SpaceAccount(
  override val userInfo: SpaceAccountInfo,
  override val provider: AccountProvider<SpaceAccount>
) : Account {
  override val id: String
    get() = userInfo.id

  override val active: Boolean
    get() = !userInfo.tokenExpired
}
