/*
 * Holds a license agreement's full HTML text and whether accepting it is required.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys full_html and is_required map onto these properties.
 */
@Serializable
data class LicenseAgreement(
    @SerialName("full_html") val fullHtml: String,
    @SerialName("is_required") val required: Boolean,
)
