/*
 * Serializable value holding a URL, a text, and confirm and cancel strings, read through
 * kotlinx.serialization.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * confirmText and cancelText use snake_case keys; all four fields lack defaults, so each must be
 * present.
 */
@Serializable
public data class UninstallFeedback(
  public val url: String,
  public val text: String,
  @SerialName(value = "confirm_text")
  public val confirmText: String,
  @SerialName(value = "cancel_text")
  public val cancelText: String,
)
