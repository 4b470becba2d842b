/*
 * Serializable language record where only id is required, and absent name or github_name keys
 * decode as empty strings.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportedLanguage(
  val id: String,
  val name: String = "",
  @SerialName("github_name")
  val gitHubName: String = "",
)
