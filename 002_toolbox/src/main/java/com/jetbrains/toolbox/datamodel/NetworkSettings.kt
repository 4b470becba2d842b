/*
 * Holds a download timeout and optional keystore settings as a serializable value that is compared
 * and hashed by both fields.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NetworkSettings(
  @SerialName("download_timeout") var timeout: Long = 0,
  var keystore: KeystoreSettings? = null) {

  override fun hashCode(): Int {
    var result = timeout.hashCode()
    // A null keystore adds 0, which keeps the hash in step with equals below.
    result = 31 * result + (keystore?.hashCode() ?: 0)
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NetworkSettings) return false
    if (timeout != other.timeout) return false
    if (keystore != other.keystore) return false
    return true
  }
}
