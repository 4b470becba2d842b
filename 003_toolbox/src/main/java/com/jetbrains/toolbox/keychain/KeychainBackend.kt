/*
 * Defines a password store keyed by service and account, and isAvailable reports whether the
 * backend can be used.
 */
package com.jetbrains.toolbox.keychain

interface KeychainBackend {
  fun isAvailable(): Boolean
  fun getPassword(service: String, account: String): String?
  fun setPassword(service: String, account: String, password: String)
}
