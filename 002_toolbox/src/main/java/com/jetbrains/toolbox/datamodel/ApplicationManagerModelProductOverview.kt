package com.jetbrains.toolbox.datamodel

/** [ProductOverview] as the UI shows it: texts already localized. */
data class ApplicationManagerModelProductOverview(
    val htmlDescription: String,
    val additionalLinks: List<ApplicationManagerModelAdditionalLink>,
)
