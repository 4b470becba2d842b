/*
 * Manages builds of one application type, named by a decoded string-table entry, across the local
 * installed feed, local installing items and the remote feed. Installs go through
 * ApplicationManager, and each successful install is marked installedViaLink in its channel
 * settings. removeOldBuilds later uninstalls only builds that carry that mark, so a build must be
 * marked before cleanup can remove it. The string tables are built once in the companion object
 * and shared by all instances.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class FleetManager(
    private val applicationManager: ApplicationManager,
    private val locals: LocalApplications,
    private val remote: RemoteApplications,
    private val channelSettingsManager: ChannelSettingsManager,
    private val buildsNumberToSave: Int = 5
) {


    fun getInstalling(version: String): LocalFeedItem? {
        return locals.localInstallingItems.firstOrNull { it.applicationType == decodedStrings[5] && it.build == version }
    }

    fun getRemote(version: String): RemoteFeedItem? {
        return remote.remoteFeed.firstOrNull { it.applicationType == decodedStrings[5] && it.build == version }
    }

    /**
     * If installApplication returns a failure, getOrNull yields null and the method returns
     * without marking anything.
     */
    suspend fun install(version: String) {
        val item = applicationManager.installApplication(
            decodedStrings[5],
            version
        ).getOrNull() ?: return
        markAsInstalledViaLink(item)
    }

    fun isAnyBuildExists(): Boolean = isAnyLocalBuildExists() || isAnyRemoteBuildExists()

    /**
     * This check compares against predicateStrings[0], while the remote check and the other
     * lookups compare against decodedStrings[5].
     */
    fun isAnyLocalBuildExists(): Boolean {
        return locals.localInstalledFeed.any { it.applicationType == predicateStrings[0] }
                || locals.localInstallingItems.any { it.applicationType == predicateStrings[0] }
    }

    fun isAnyRemoteBuildExists(): Boolean {
        return remote.remoteFeed.any { it.applicationType == decodedStrings[5] }
    }

    /**
     * Sorts the marked builds with LocalFeedItem.compareByVersion, keeps the first
     * buildsNumberToSave and uninstalls the rest concurrently. For example, with seven marked
     * builds and the default of 5, the last two in that order are uninstalled. supervisorScope
     * keeps one failed uninstall from cancelling the others and returns only after all launched
     * jobs finish. ignoredVersion is filtered out before counting, so it neither takes a kept slot
     * nor gets removed.
     */
    suspend fun removeOldBuilds(ignoredVersion: String? = null) = supervisorScope {
        getInstalledByLink().filterNot { it.build == ignoredVersion }
            .sortedWith(LocalFeedItem.compareByVersion)
            .toTypedArray()
            .drop(buildsNumberToSave)
            .forEach { build ->
                launch {
                    applicationManager.uninstallApplication(
                        uninstallStrings[1],
                        build.channelId
                    )
                }
            }
    }

    fun findRequiredBuild(version: String): LocalFeedItem? {
        return locals.localInstalledFeed.firstOrNull {
            it.applicationType == decodedStrings[5] && it.build == version
        }
    }

    /**
     * Builds whose channel settings load as null count as not installed via link.
     */
    private fun getInstalledByLink(): List<LocalFeedItem> {
        return locals.localInstalledFeed.filter {
            it.applicationType == decodedStrings[5]
        }.filter { item ->
            channelSettingsManager.loadChannelSettings(item)?.installedViaLink == true
        }
    }

    /**
     * If settings cannot be loaded, the item stays unmarked and removeOldBuilds will never
     * uninstall it.
     */
    private suspend fun markAsInstalledViaLink(item: LocalFeedItem) {
        val settings = channelSettingsManager.loadChannelSettings(item) ?: return
        settings.installedViaLink = true
        channelSettingsManager.saveChannelSettings(item, settings)
    }

    companion object {
        private val decodedStrings = decodeStrings(
            0x4a, intArrayOf(22, 41, 50, 32, 8, 95, 74), 6,
            "" to 32,
            "" to 70
        )
        private val predicateStrings = decodeStrings(
            0x10, intArrayOf(56, 118, 92, 23, 7, 59, 16), 5,
            "" to 31
        )
        private val uninstallStrings = decodeStrings(
            0x7d, intArrayOf(126, 105, 124, 46, 5, 93, 125), 47,
            "" to 122
        )

        // Rebuilds a string table from length-prefixed, XOR-masked segments
        private fun decodeStrings(
            singleCharMask: Int,
            mask: IntArray,
            firstLength: Int,
            vararg packed: Pair<String, Int>
        ): Array<String> {
            // Each packed pair is decoded on its own, and all its segments are appended to one
            // flat result, so indices into the returned array run across pairs in order.
            val result = ArrayList<String>()
            for ((data, key) in packed) {
                var length = firstLength
                var index = 0
                while (true) {
                    // The first segment is firstLength characters long. Each later segment's
                    // length is the code of the single character just after the previous segment,
                    // and the loop skips that character.
                    val chars = data.substring(index, index + length).toCharArray()
                    // One-character segments get an extra XOR with singleCharMask before the
                    // common masking step.
                    if (chars.size < 2) {
                        chars[0] = (chars[0].code xor singleCharMask).toChar()
                    }
                    for (j in chars.indices) {
                        // Character j is XORed with the pair's key combined with mask[j %
                        // mask.size]. For example, with the seven-entry mask, position 8 reuses
                        // mask[1].
                        chars[j] = (chars[j].code xor (key xor mask[j % mask.size])).toChar()
                    }
                    result += String(chars).intern()
                    index += length
                    // The loop stops once the index reaches the end of data, so each data string
                    // must end exactly on a segment boundary.
                    if (index >= data.length) break
                    length = data[index].code
                    index++
                }
            }
            return result.toTypedArray()
        }
    }
}
