/*
 * Holds stdout and stderr string lists; a field missing during decoding becomes an empty list.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class PatchAssertsStopwords(
    val stdout: List<String> = emptyList(),
    val stderr: List<String> = emptyList()
)
