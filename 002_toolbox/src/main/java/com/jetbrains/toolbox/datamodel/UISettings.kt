package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Settings of the window: theme, window mode (a normal window instead of a popup), language, global hotkey. */
@Serializable
data class UISettings(
    val theme: Theme = Theme.Auto,
    @SerialName("window_mode") val windowMode: Boolean = false,
    val language: UILanguage = UILanguage.EN,
    val hotkey: String = "",
)
