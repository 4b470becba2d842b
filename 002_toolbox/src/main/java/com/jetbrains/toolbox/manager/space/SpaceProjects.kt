package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

/** A page of Space projects as the server lists them. */
@Serializable
data class SpaceProjects(val data: List<SpaceProject> = emptyList())
