/*
 * Serializable pair of optional HTML text, read from the key full_html, and a link; missing fields
 * become null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
public data class WhatsNew(
    @SerialName("full_html")
    val fullHtml: String? = null,
    val link: WhatsNewLink? = null,
)
