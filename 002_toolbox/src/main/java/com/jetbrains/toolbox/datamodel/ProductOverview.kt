package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The feed's description of a product and its links. */
@Serializable
data class ProductOverview(
    @SerialName("html_description") val htmlDescription: String = "",
    @SerialName("html_description_i18n") val htmlDescriptionTranslated: Map<String, String> = emptyMap(),
    @SerialName("additional_links") val additionalLinks: List<ProductOverviewAdditionalLink> = emptyList(),
)
