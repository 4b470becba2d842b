package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Account settings: the id of the active account ("" when none). */
@Serializable
data class JetBrainsAccountSettings(val active: String = "")
