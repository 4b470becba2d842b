/*
 * Holds one project entry with its open items, and orders entries with favorites first by name,
 * then the rest newest first.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelProjectEntry(
    val key: String,
    val project: ProjectJson,
    val openItems: List<OpenItem>,
    val defaultOpenItemKey: String,
) : Comparable<ApplicationManagerModelProjectEntry> {
    data class ProjectJson(
        val name: String,
        val fullPath: String,
        val favorite: Boolean,
        val displayPath: String,
        val lastModified: Long,
        val vcsInfo: List<VcsInfo>,
        val lightIconUrl: String,
        val darkIconUrl: String,
    )

    /**
     * Two favorites compare only by name and ignore lastModified; a favorite always sorts before a
     * non-favorite.
     */
    override fun compareTo(other: ApplicationManagerModelProjectEntry): Int = when {
        project.favorite && other.project.favorite -> project.name.compareTo(other.project.name)

        project.favorite && !other.project.favorite -> -1

        !project.favorite && other.project.favorite -> 1

        /**
         * Equal timestamps fall back to case-sensitive name order.
         */
        project.lastModified == other.project.lastModified -> project.name.compareTo(other.project.name)

        else -> other.project.lastModified.compareTo(project.lastModified)
    }
}
