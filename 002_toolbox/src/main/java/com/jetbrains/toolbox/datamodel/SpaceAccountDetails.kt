/*
 * Serializable record pairing a username and avatar string with a ProfileName.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every key.
 */
@Serializable
data class SpaceAccountDetails(
  val username: String,
  val smallAvatar: String,
  val name: ProfileName,
)
