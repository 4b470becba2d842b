/*
 * Holds a serializable pair of strings, the second optional, and compares and hashes both fields
 * so that equal pairs always share a hash.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class BuildRange
    (val from: String = "", val to: String? = null) {
    override fun hashCode(): Int {
        // A null to adds 0, so a range with no to hashes to from.hashCode() * 31.
        return from.hashCode() * 31 + (to?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BuildRange) return false

        if (from != other.from) return false
        if (to != other.to) return false

        return true
    }
}
