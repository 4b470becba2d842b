package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

/** A stored account provider. */
@Serializable
data class ProviderInfo(val id: String)
