package com.jetbrains.toolbox

import com.jetbrains.toolbox.keychain.defaultKeychainService

/** Secret storage of the operating system (implemented by keychain.KeychainImpl). */
interface Keychain {
    fun writeToKeychain(key: String, secret: String, service: String = defaultKeychainService)

    fun fetchFromKeychain(key: String, service: String = defaultKeychainService): String?
}
