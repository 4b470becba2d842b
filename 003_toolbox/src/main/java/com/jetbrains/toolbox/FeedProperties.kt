package com.jetbrains.toolbox

/** The key-value properties a feed declares. */
data class FeedProperties(val properties: Map<String, String> = emptyMap())
