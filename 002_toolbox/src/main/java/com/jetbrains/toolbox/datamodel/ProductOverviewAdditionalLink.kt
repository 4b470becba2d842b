/*
 * Holds an extra product-overview link with its type, name and URL, plus per-key translations read
 * from "name_i18n" and "link_i18n", which default to empty maps when absent; equality and hashing
 * cover all five fields.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductOverviewAdditionalLink(val type: String, val name: String, @SerialName("name_i18n")
val nameTranslated: Map<String,String> = mapOf(), val link: String, @SerialName("link_i18n")
val linkTranslated: Map<String,String> = mapOf()) {
    /**
     * Folds the fields in declaration order with multiplier 31, so objects equal under equals get
     * equal hashes.
     */
    override fun hashCode() =
      (((((type.hashCode()) * 31
          + name.hashCode()) * 31
          + nameTranslated.hashCode()) * 31
          + link.hashCode()) * 31
          + linkTranslated.hashCode())

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // This check also returns false for null.
        if (other !is ProductOverviewAdditionalLink) {
            return false
        }
        if (type != other.type) {
            return false
        }
        if (name != other.name) {
            return false
        }
        // Map equality compares entries regardless of their order.
        if (nameTranslated != other.nameTranslated) {
            return false
        }
        if (link != other.link) {
            return false
        }
        if (linkTranslated != other.linkTranslated) {
            return false
        }
        return true
    }
}
