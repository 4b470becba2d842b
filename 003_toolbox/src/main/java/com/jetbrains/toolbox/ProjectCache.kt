package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap

/** The projects read from one recent-projects file, and the file's modification time when it was read. */
data class ProjectCacheItem(val projects: List<Project>, val lastModified: Long)

/** The projects read from each recent-projects file, so that a file is read again only when it changed. */
class ProjectCache {
    private val items = ConcurrentHashMap<String, ProjectCacheItem>()

    fun cached(path: String): Boolean = items.containsKey(path)

    fun lastModified(path: String): Long = items[path]?.lastModified ?: 0L

    fun update(path: String, item: ProjectCacheItem) {
        items[path] = item
    }

    /** Copies of the cached projects of [path], so that callers may add open items to them. */
    fun getProjects(path: String): List<Project> = items[path]?.projects.orEmpty().map { it.deepCopy() }
}
