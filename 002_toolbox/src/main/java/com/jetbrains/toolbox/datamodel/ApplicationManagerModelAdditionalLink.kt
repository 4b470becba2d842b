package com.jetbrains.toolbox.datamodel

/** A localized product link for the UI. */
data class ApplicationManagerModelAdditionalLink(
    val type: String,
    val name: String,
    val link: String,
)
