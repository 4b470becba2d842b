/*
 * Holds one project entry whose open items and VCS entries live in lists owned by the instance,
 * and ranks projects for a feed. Merging adds another entry's open items without duplicates, then
 * keeps only installed ones if any exist. deepCopy gives the copy its own lists.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.time.Instant

data class Project(
    val name: String,
    val fullPath: String,
    val displayPath: String,
    val lastModified: Instant,
    val lightIconUrl: String = "",
    val darkIconUrl: String = "",
    private val openItems: MutableList<OpenItem> = mutableListOf(),
    private val vcsInfo: MutableList<VcsInfo> = mutableListOf(),
    var defaultOpenItemKey: ApplicationIdAndChannel = ApplicationIdAndChannel.empty,
    var favorite: Boolean = false
) {
    /**
     * Prefers the URL for the given theme, then falls back to the light URL, then the dark one,
     * and returns an empty string when both are empty; for example, Dark with only a light URL set
     * yields the light URL.
     */
    fun getIconUrl(theme: Theme): String {
        var result = ""
        if (theme === Theme.Light) {
            if (lightIconUrl.isNotEmpty()) result = lightIconUrl
        }
        if (theme === Theme.Dark) {
            if (darkIconUrl.isNotEmpty()) result = darkIconUrl
        }
        if (result.isEmpty()) {
            if (lightIconUrl.isNotEmpty()) result = lightIconUrl
            else if (darkIconUrl.isNotEmpty()) result = darkIconUrl
        }
        return result
    }

    fun merge(other: Project) {
        // Equal items are skipped by appendOpenItem, so the installed filter below applies to
        // items from both projects.
        for (openItem in other.openItems) appendOpenItem(openItem)
        // once anything is installed, drop the items that are not
        if (openItems.any { openItem -> openItem.installed }) {
            openItems.removeIf { openItem: OpenItem -> !openItem.installed }
        }
    }

    fun sortOpenItems() {
        // Uses OpenItem's natural ordering.
        openItems.sort()
    }

    fun appendOpenItem(openItem: OpenItem) {
        if (!openItems.contains(openItem)) {
            openItems.add(openItem)
        }
    }

    fun removeOpenItems() {
        openItems.clear()
    }

    /**
     * Returns the backing list itself, so later changes to this project show through it.
     */
    fun openItems(): List<OpenItem> = openItems

    fun hasVcs(): Boolean = vcsInfo.isNotEmpty()

    fun addVcsItem(vcs:VcsInfo) {
        if (!vcsInfo.contains(vcs))
            vcsInfo.add(vcs)
    }

    fun getVcsInfo(): List<VcsInfo> = vcsInfo

    fun deepCopy(): Project {
        // A plain copy() would share both mutable lists between the two projects.
        return copy(openItems = openItems.toMutableList(), vcsInfo = vcsInfo.toMutableList())
    }

    companion object {
        fun compareByTime(a: Project, b: Project): Int {
            // actually we sort the list in reverse order
            // (the very last opened one will be the first one)
            return if (a.lastModified == b.lastModified) {
                compareLexical(a, b)
            } else {
                // Arguments are swapped so the later instant sorts first.
                b.lastModified.compareTo(a.lastModified)
            }
        }

        fun compareLexical(a: Project, b: Project): Int = a.name.compareTo(b.name)

        /**
         * Comparator for the feed of projects: favorites first, sorted by name,
         * then the rest, most recently modified first.
         */
        val feedComparator = Comparator<Project> { a, b -> compareForFeed(a, b) }

        /**
         * A favorite always precedes a non-favorite; two favorites compare by name, and two
         * non-favorites compare by time, then by name on equal times.
         */
        fun compareForFeed(a: Project, b: Project): Int =
            if (a.favorite && b.favorite) compareLexical(a, b)
            else if (a.favorite) -1
            else if (b.favorite) 1
            else compareByTime(a, b)
    }
}
