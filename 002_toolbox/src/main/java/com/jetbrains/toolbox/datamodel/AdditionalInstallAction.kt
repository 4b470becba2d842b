package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Steps a feed item asks to run after install or before uninstall. */
@Serializable
data class AdditionalInstallAction(val steps: List<AdditionalInstallStep> = emptyList())
