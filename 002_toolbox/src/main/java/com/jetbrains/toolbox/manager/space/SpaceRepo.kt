package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

/** A repository of a Space project. */
@Serializable
data class SpaceRepo(val id: String, val name: String)
