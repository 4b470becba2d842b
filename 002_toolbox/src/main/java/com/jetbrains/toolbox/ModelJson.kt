/*
 * Holds Toolbox application entries in five lists, each defaulting to empty, and maps a remote
 * entry to a matching local entry. The lookup keeps only entries whose feed build and application
 * type equal the remote entry's, taking the first of the searched lists that yields any, and picks
 * one entry from that list.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel

data class ModelJson(
    val local: List<ApplicationManagerModelLocalEntryModel> = listOf(),
    val auto: List<ApplicationManagerModelLocalEntryModel> = listOf(),
    val online: List<ApplicationManagerModelLocalEntryModel> = listOf(),
    val manual: List<ApplicationManagerModelLocalEntryModel> = listOf(),
    val remote: List<ApplicationManagerModelRemoteEntryModel> = listOf()
) {

    fun matchLocalEntry(remoteEntry: ApplicationManagerModelRemoteEntryModel,
                        build: String = remoteEntry.feedItem.build): ApplicationManagerModelLocalEntryModel? {
        // Looks in local entries first, then auto, then manual ones
        val local = when {
            // The search runs only when the remote entry's installedBuilds contains build;
            // otherwise the result is null even if a local entry would match.
            remoteEntry.installedBuilds.contains(build) -> {
                // An empty filter result falls through to the next list; when all three are empty,
                // the final fallback leaves local empty.
                this.local.filterByBuild(build,
                    remoteEntry.feedItem.applicationType).takeIf { it.isNotEmpty() }
                    ?: auto.filterByBuild(build,
                        remoteEntry.feedItem.applicationType).takeIf { it.isNotEmpty() }
                    ?: manual.filterByBuild(build,
                        remoteEntry.feedItem.applicationType).takeIf { it.isNotEmpty() } ?: listOf()
            }
            else -> emptyList()
        }
        if (local.isNotEmpty()) {
            // With matches [A(progress null), B(progress set), C(progress set)], B is returned;
            // with none in progress, the last match is returned.
            return local.firstOrNull {
                it.progress != null
            } ?: local.last()
        }
        return null
    }
}

/** The entries of [applicationType] whose root build is [build]. */
fun List<ApplicationManagerModelLocalEntryModel>.filterByBuild(build: String, applicationType: String): List<ApplicationManagerModelLocalEntryModel> =
    filter { it.feedItem.build == build && it.feedItem.applicationType == applicationType }
