/*
 * Serializable vendor record with a required id and an optional name.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Vendor(
  val id: String,
  val name: String = ""
)
