package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Internal (developer) overrides of the account service's addresses and client id. */
@Serializable
data class InternalJetBrainsAccountSettings(
    var config_url: String? = null,
    var oauth2_client_id: String? = null,
    var base_url: String? = null,
)
