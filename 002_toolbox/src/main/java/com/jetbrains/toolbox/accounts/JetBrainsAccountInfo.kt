/*
 * Holds one account's profile and token state as a serializable value, supplying the shared
 * UserInfo members through overrides. Equality and hashing both cover the same nine constructor
 * properties, so equal instances hash alike.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic kotlinx serialization this subtype is identified by the name jetbrains-account
 * rather than by its class name.
 */
@Serializable
@SerialName("jetbrains-account")
data class JetBrainsAccountInfo(
  override val id: String,
  val firstName: String,
  val lastName: String,
  val jbaLogin: String,
  val email: String,
  val userpicUrl: String? = null,
  override val tokenExpired: Boolean = false,
  override val lastRefreshedAt: Long? = null,
  override val refreshExpiresIn: Long? = null
) : UserInfo() {
  /**
   * Joins the names with one space, so an empty lastName leaves a trailing space.
   */
  override val fullName get() = "$firstName $lastName"

  override fun hashCode(): Int {
    // Folds each property in order with multiplier 31; null fields and a false tokenExpired add 0,
    // and a true tokenExpired adds 1.
    return ((((((((((31 * id.hashCode() + firstName.hashCode()) * 31 + lastName.hashCode()) * 31 + jbaLogin.hashCode()) * 31 + email.hashCode()) * 31 + (userpicUrl?.hashCode() ?: 0)) * 31 + (if (tokenExpired) 1 else 0)) * 31 + (lastRefreshedAt?.hashCode() ?: 0)) * 31 + (refreshExpiresIn?.hashCode() ?: 0))))
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is JetBrainsAccountInfo) return false

    if (id != other.id) return false
    if (firstName != other.firstName) return false
    if (lastName != other.lastName) return false
    if (jbaLogin != other.jbaLogin) return false
    if (email != other.email) return false
    if (userpicUrl != other.userpicUrl) return false
    if (tokenExpired != other.tokenExpired) return false
    if (lastRefreshedAt != other.lastRefreshedAt) return false
    if (refreshExpiresIn != other.refreshExpiresIn) return false

    return true
  }
}
