/*
 * Finds solution files that the Windows registry records for the current user and publishes them
 * as projects through the ProjectSource base. setModel and forcedSearch both start a scan via the
 * private findProjects(reason), which runs on WorkerThread under a Mutex and emits only when the
 * result differs from projectsList. A scan walks the version subkeys, pairs each with a feed item
 * from localFeed, reads each registered solution path, validates it, and builds a Project. Each
 * Project gets open items from the matched feed item plus the items cached in riderFeedItems,
 * which setModel writes and scans read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.datamodel.toISOString
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class VisualStudioProjectSource(val localFeed: LocalApplications) : ProjectSource() {

    /**
     * Serializes scans, so two triggers cannot interleave the compare and set on projectsList.
     */
    private val myLock = Mutex()
    /**
     * Caches the local items of model entries whose application type equals strings[32]. The
     * AtomicReference lets setModel replace the list while a worker thread reads it.
     */
    private val riderFeedItems = AtomicReference<List<LocalFeedItem>>(emptyList())

    override fun setModel(model: ApplicationManagerModel) {
        val visualStudioItems = model.localEntries.filter {
            it.applicationType == strings[32]
        }.map {
            it.localItem
        }

        // Lists are compared by equality, so an unchanged set of entries starts no rescan. Because
        // the field starts empty, a model with no matching entries starts none either.
        if (visualStudioItems != riderFeedItems.get()) {
            riderFeedItems.set(visualStudioItems)
            findProjects(ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
        }
    }

    override fun forcedSearch() {
        findProjects(ProjectsUpdateReason.FORCED_UPDATE)
    }

    private fun findProjects(reason: ProjectsUpdateReason) {
        WorkerThread.runInThread {
            myLock.withLock {
                val newProjects = findProjects()
                // Emission happens only on a real change; an identical result is just logged.
                if (newProjects != projectsList.get()) {
                    // save the projects
                    projectsList.set(newProjects)
                    // runBlocking bridges to the suspending emitter, and the lock stays held until
                    // listeners are notified, so the next scan waits.
                    runBlocking {
                        emitProjectsDetected(reason)
                    }
                } else {
                    Logger.info(workerStrings[1])
                }
            }
        }
    }

    private fun findProjects(): List<Project> {
        val projects = mutableListOf<Project>()
        if (!OS.isWindows())
            return projects
        val localDetectedFeed = localFeed.localDetectedFeed

        val vs2017plus = Version(strings[26])

        // query the registry and find all installations
        val visualStudioVersions = Win32Integration.listRegKeys(Win32Integration.RegistryHive.RegistryHive_HKCU, strings[19])

        // Each subkey name is parsed as a Version. A name with no matching feed item is logged and
        // skipped.
        visualStudioVersions.forEach { versionName ->

            val feedItem = findVsFeedItem(localDetectedFeed, strings[5] + versionName)

            if (feedItem == null) {
                Logger.info(strings[16] + versionName + strings[21])
                return@forEach
            }

            // Versions at or above the one in strings[26] use the strings[20] key suffix and keep
            // the registry value whole; older ones use strings[27] and are truncated below.
            val isNewer = vs2017plus <= Version(versionName)

            val userRegKey = if (isNewer) {
                strings[19] + "" + versionName + strings[20]
            } else {
                strings[19] + "" + versionName + strings[27]
            }

            // for each solution item found in the registry
            Win32Integration.listRegValues(Win32Integration.RegistryHive.RegistryHive_HKCU, userRegKey).forEach { solutionName ->
                var solutionPath = Win32Integration.readRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, userRegKey, solutionName)

                // For newer versions the search string is empty, so indexOf returns 0 and the test
                // below keeps the whole value. For older ones the value is cut at the first
                // strings[29], unless that match is at index 0.
                val lastPipe = solutionPath.indexOf(if (isNewer) "" else strings[29])
                if (lastPipe > 0) {
                    solutionPath = solutionPath.take(lastPipe)
                }

                // Values without the strings[10] ending, compared ignoring case, are logged and
                // skipped.
                if (!solutionPath.endsWith(strings[10], ignoreCase = true)) {
                    Logger.info(strings[22] + solutionName + strings[8] + userRegKey + strings[0])
                    return@forEach
                }

                val fullPath = expandEnvironmentVariables(solutionPath)
                if (solutionPath != fullPath) {
                    Logger.info(strings[31] + solutionPath + strings[30] + fullPath)
                }

                val solution = File(fullPath)
                // A path that is still relative after environment expansion is rejected, as is one
                // that does not exist.
                if (!solution.isAbsolute) {
                    Logger.info(strings[14] + fullPath + strings[18] + solutionName + strings[11] + userRegKey + strings[1])
                    return@forEach
                }

                if (!solution.exists()) {
                    Logger.info(strings[12] + fullPath + strings[13] + solutionName + strings[11] + userRegKey + strings[4])
                    return@forEach
                }

                // get the newest modification date from the solution or user solution files
                var bestDate = solution.lastModified()
                // The project date is the newest lastModified of the solution and three companion
                // files. A missing file reports 0, so it never lowers bestDate.
                val suffixes = listOf(strings[28], strings[2], strings[6])
                suffixes.forEach {
                    val modification = File(solution.canonicalPath + File.separator + solution.nameWithoutExtension + it).lastModified()
                    if (modification > bestDate) {
                        bestDate = modification
                    }
                }

                Logger.debug(strings[24] + solution.absolutePath + strings[25] + toISOString(Instant.ofEpochMilli(bestDate)))

                // The name drops the extension, and the absolute path fills both path arguments.
                val project = Project(solution.nameWithoutExtension, solution.absolutePath, solution.absolutePath, Instant.ofEpochMilli(bestDate))
                // The matched feed item is added first, then every cached item in list order.
                project.appendOpenItem(OpenItem.fromFeedItem(feedItem, ""))

                riderFeedItems.get().forEach {
                    project.appendOpenItem(OpenItem.fromFeedItem(it, ""))
                }

                projects.add(project)
            }
        }
        return projects
    }

    companion object {
        private val stringsMask = intArrayOf(0x32, 0x7E, 0x1D, 0x66, 0x70, 0x12, 0x5D)
        private val workerStringsMask = intArrayOf(25, 115, 113, 110, 41, 126, 69)

        private val strings: Array<String> =
            (decodePool("", '"', 94, 0x5D, stringsMask) + decodePool("", '\u0013', 7, 0x5D, stringsMask)).toTypedArray()

        private val workerStrings: Array<String> =
            decodePool("", '/', 36, 0x45, workerStringsMask).toTypedArray()

        // Decodes consecutive entries of an encoded pool; each entry's length is stored in the char preceding it
        private fun decodePool(pool: String, firstLength: Char, key: Int, singleMask: Int, mask: IntArray): List<String> {
            val result = mutableListOf<String>()
            var length = firstLength.code
            var index = -1
            while (true) {
                // Steps over the length char. Starting at -1 makes the first entry begin at 0,
                // since firstLength is passed in rather than read from the pool.
                index++
                result.add(decodeString(key, xorToChars(pool.substring(index, index + length), singleMask), mask))
                index += length
                if (index >= pool.length) {
                    break
                }
                length = pool[index].code
            }
            return result
        }

        private fun xorToChars(s: String, singleMask: Int) = s.toCharArray().apply {
            // Only entries of fewer than two chars get the extra XOR with singleMask; longer ones
            // pass unchanged.
            if (size < 2) {
                this[0] = (this[0].code xor singleMask).toChar()
            }
        }

        private fun decodeString(i: Int, a: CharArray, mask: IntArray): String {
            // Each char is XORed with key xor mask[index % 7], so the mask repeats every seven
            // chars; for example, index 9 uses mask[2].
            a.forEachIndexed { index, ch ->
                a[index] = (ch.code xor (i xor mask[index % 7])).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(a).intern()
        }
    }
}
