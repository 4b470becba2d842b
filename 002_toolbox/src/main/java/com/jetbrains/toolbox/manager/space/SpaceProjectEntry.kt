package com.jetbrains.toolbox.manager.space

/** A Space repository as the projects list shows it; sorted by project, then repository name. */
data class SpaceProjectEntry(
    val id: String,
    val name: String,
    val projectName: String,
    val sshUrl: String,
    val isCloned: Boolean,
) : Comparable<SpaceProjectEntry> {
    override fun compareTo(other: SpaceProjectEntry): Int =
        compareValuesBy(this, other, { it.projectName.lowercase() }, { it.name.lowercase() }, { it.id })
}
