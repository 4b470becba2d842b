package com.jetbrains.toolbox

/** A pair of optional texts, joined into one for the legacy notification form. */
class Strings(private val first: String?, private val second: String? = null) {
    /** The given texts, one per line; null when there is none. */
    fun join(): String? = listOfNotNull(first, second).takeIf { it.isNotEmpty() }?.joinToString("\n")
}
