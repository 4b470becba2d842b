package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Major version of a feed item; items compare by [order]. */
@Serializable
data class ApplicationMajorVersion(
    val name: String = "",
    @SerialName("order_value") val order: Int = 0,
) : Comparable<ApplicationMajorVersion> {
    val isValid: Boolean get() = order > 0

    override fun compareTo(other: ApplicationMajorVersion): Int = order.compareTo(other.order)

    companion object {
        /** The version that sorts above every other: used where the feed names none. */
        val MAX = ApplicationMajorVersion("", Int.MAX_VALUE)
    }
}
