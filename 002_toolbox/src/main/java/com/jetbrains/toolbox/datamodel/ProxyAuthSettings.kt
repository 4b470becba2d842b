/*
 * Stores proxy login credentials as a mutable, serializable username and optional password.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent.
 */
@Serializable
data class ProxyAuthSettings(var username: String = "", var password: String? = null)
