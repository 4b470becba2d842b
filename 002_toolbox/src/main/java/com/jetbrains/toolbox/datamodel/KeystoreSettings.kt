/*
 * Holds a keystore's location and password as mutable strings that kotlinx.serialization can
 * encode and decode.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class KeystoreSettings(
    var location: String,
    var password: String,
)
