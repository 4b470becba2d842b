package com.jetbrains.toolbox

/** Values kept for this machine and user beside the settings (ids and the like), in the user preferences. */
class PlatformProperties private constructor() {
    fun getProperty(namespace: String, key: String): String? = SecurePreferences[namespace, key]

    fun setProperty(namespace: String, key: String, value: String) = SecurePreferences.put(namespace, key, value)

    companion object {
        val instance = PlatformProperties()
    }
}
