/*
 * Holds a feed item's licensing details for kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin property names.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if license_is_required is missing; each other absent key becomes an empty string
 * or empty list.
 */
@Serializable
data class RemoteFeedItemLicensing(
  @SerialName("license_is_required")
  val required: Boolean,
  @SerialName("sales_code")
  val salesCode: String = "",
  @SerialName("is_part_of")
  val isPartOf: String = "",
  @SerialName("sales_codes_editions")
  val editions: List<String> = emptyList(),
  @SerialName("buy_url")
  val buyUrl: String = "",
  @SerialName("major_release_date")
  val releaseDate: String = "",
)
