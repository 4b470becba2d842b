/*
 * Holds an enterprise account's identity and token refresh state as a serializable UserInfo,
 * tagged "toolbox-enterprise" in polymorphic serialized data.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("toolbox-enterprise")
data class ToolboxEnterpriseAccountInfo(
  override val id: String,
  val email: String? = null,
  val username: String,
  override val tokenExpired: Boolean = false,
  override val lastRefreshedAt: Long? = null,
  override val refreshExpiresIn: Long? = null
) : UserInfo() {
  /**
   * Copied from username; as a body property it stays out of the data class's equals, hashCode and
   * copy.
   */
  override val fullName: String = username
}
