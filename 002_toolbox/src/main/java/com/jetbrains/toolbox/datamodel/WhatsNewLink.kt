package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Link to a release's "what's new" page. */
@Serializable
data class WhatsNewLink(val url: String = "")
