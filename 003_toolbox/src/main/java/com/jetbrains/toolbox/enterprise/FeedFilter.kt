package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

/** The builds of each tool that the organization's server allows. */
@Serializable
data class FeedFilter(val tools: List<Tool>) {
  @Serializable
  data class Tool(val appType: String, val build: String)
}
