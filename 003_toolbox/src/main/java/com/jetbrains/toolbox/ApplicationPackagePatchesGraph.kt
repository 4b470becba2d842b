package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import java.util.PriorityQueue

/**
 * The patches of the feed as a graph from build to build: [select] finds, for a remote build, the
 * chain of patches from an installed build to it that is the least to download.
 */
class ApplicationPackagePatchesGraph(
    private val localItems: List<LocalFeedItem>,
    patches: List<RemotePatchItem>,
) {
    private val patchesFrom: Map<Pair<String, String>, List<RemotePatchItem>> =
        patches.groupBy { it.applicationType to it.fromBuild }

    fun select(target: RemoteFeedItem): InstallPatchSequence? {
        val type = target.applicationType
        val bases = localItems.filter { it.isInstalled && it.applicationType == type && it.build != target.build }
        if (bases.isEmpty()) return null

        // cheapest chain first (Dijkstra by download size), starting from every installed build
        class Path(val base: LocalFeedItem, val build: String, val patches: List<RemotePatchItem>, val size: Long)
        val queue = PriorityQueue<Path>(compareBy { it.size })
        bases.forEach { queue += Path(it, it.build, emptyList(), 0L) }
        val done = mutableSetOf<String>()
        while (queue.isNotEmpty()) {
            val path = queue.poll()
            // a chain that downloads as much as the full build is no gain
            if (target.downloadSize in 1..path.size) return null
            if (path.build == target.build) return InstallPatchSequence(path.base, path.patches)
            if (!done.add(path.build)) continue
            for (patch in patchesFrom[type to path.build].orEmpty()) {
                if (patch.toBuild !in done) queue += Path(path.base, patch.toBuild, path.patches + patch, path.size + patch.size)
            }
        }
        return null
    }
}
