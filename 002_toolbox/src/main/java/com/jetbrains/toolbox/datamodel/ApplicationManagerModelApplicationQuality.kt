/*
 * Serializable quality level for an application whose ordering number is read from the
 * "order_value" field.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationManagerModelApplicationQuality(val description: String = "", val name: String = "", @SerialName("order_value") val order: Int) {
  companion object {
    /**
     * Fallback quality named "Beta" with order 10000 and an empty description.
     */
    @JvmStatic
    val Default = ApplicationManagerModelApplicationQuality("", "Beta", 10000)
  }
}
