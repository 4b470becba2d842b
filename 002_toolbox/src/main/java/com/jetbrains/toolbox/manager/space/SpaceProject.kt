/*
 * Immutable project record with its repositories, encodable via kotlinx.serialization.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires SpaceRepo to be serializable too.
 */
@Serializable
data class SpaceProject(
    val id: String,
    val name: String,
    val description: String,
    val repos: List<SpaceRepo>
)
