package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ReSharperChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.set
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.i18n.getI18n
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.kotlin.Logger

/**
 * Application handler that runs the ReSharper installer when a ReSharper item is installed or changed,
 * and before it is uninstalled.
 */
class ReSharperInstaller(
  private val settingsManager: ChannelSettingsManager,
  private val localFeedItemsProvider: LocalFeedItemsProvider,
  private val progressManager: ProgressManager,
) : ApplicationHandler() {

    /**
     * The display name is read from the decoded string table, so it depends on the table's order.
     */
    override val name: String
        get() = STRINGS[19]

    private fun isReSharperItem(item: LocalFeedItem): Boolean {
        return item.feedItem.resharper != null
    }

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        if (isReSharperItem(item)) {
            callReSharperInstaller(item)
        }
    }

    /**
     * A change reruns the install path, which returns early when the stored active build already
     * equals the item's build.
     */
    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
        if (isReSharperItem(item)) {
            callReSharperInstaller(item)
        }
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        // No actions
    }

    override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
        if (isReSharperItem(item)) {
            callReSharperUninstaller(item)
        }
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        // No actions
    }

    /**
     * Keeps one item per channel, so a channel is counted once. Channels with no settings or no
     * hive are dropped, and the result may contain the empty string if a channel stored it as its
     * hive.
     */
    fun getExistingHives(application_type: String): Set<String> {
        return localFeedItemsProvider.localInstalledFeed.filter {
                item -> item.applicationType == application_type
        }.distinctBy {
                item -> item.channelId
        }.mapNotNull {
                item -> settingsManager.loadChannelSettings(item)
        }.mapNotNull {
                settings -> getHiveFromChannelSettings(settings)
        }.toSet()
    }

    /** Pick an un-used hive for a newly installed application. */
    fun pickNewHiveName(application_type: String): String {
        val existing_hives = getExistingHives(application_type)

        // Prefer to use the empty hive
        if (existing_hives.contains("") == false) {
            // The empty hive is handed out first, so the first installation of a type gets no
            // suffix.
            return ""
        }

        // Pick a incrementing hive name, and return the first one that isn't used
        for (i in 0 until 100000) {
            // Tries the prefix with 0, 1, 2 and so on. For example, with hives {"", prefix0} in
            // use, prefix1 is returned. If all 100000 names are taken, error throws
            // IllegalStateException.
            val hive_name = "${STRINGS[13]}$i"
            if (existing_hives.contains(hive_name) == false) {
                return hive_name
            }
        }

        // This should never happen
        error("${STRINGS[30]}${existing_hives.joinToString()}")
    }

    /** Returns the hive stored for the item's channel, picking and saving a new one if none is set. */
    suspend fun getHive(item: LocalFeedItem): String {
        // The settings are read before picking, so an existing hive is reused across reinstalls
        // and a new one is only picked once per channel.
        val settings = settingsManager.loadChannelSettings(item);
        val hive = getHiveFromChannelSettings(settings)

        // If we already have a hive picked for the item, use that
        if (hive != null) {
            return hive
        }

        // Else, pick a new one
        val picked_hive = pickNewHiveName(item.applicationType)

        Logger.info("${STRINGS[3]}$picked_hive")
        settingsManager.updateSettings(item.channel) {
            settings -> settings.resharper = (ReSharperChannelSettings(picked_hive, settings.resharper?.activeBuild))
        }

        return picked_hive
    }

    fun getActiveBuild(channel: LocalChannel): String? {
        val settings = settingsManager.loadChannelSettings(channel);
        return settings?.resharper?.activeBuild
    }

    /**
     * The hive is carried over from the current settings, so recording a build never clears the
     * hive.
     */
    suspend fun setActiveBuild(channel: LocalChannel, activeBuild: String) {
        settingsManager.updateSettings(channel) {
            settings -> settings.resharper = (ReSharperChannelSettings(settings.resharper?.hive, activeBuild))
        }
    }

    /** Run the ReSharper installer with the install or uninstall arguments and record the active build. */
    private suspend fun callReSharperInstallerWithoutProgress(item: LocalFeedItem, is_install: Boolean) {

        val resharper_settings = item.feedItem.resharper ?: error(STRINGS[16])

        // Getting the hive may write a new hive to the channel settings even if the run is skipped
        // below.
        val hive = getHive(item)
        // Throws if the install directory does not hold exactly one matching installer file,
        // before any arguments are chosen.
        val installerExe = getReSharperInstallerExe(File(item.installDir))

        // A missing active build is turned into the empty string, so null and the "" stored after
        // an uninstall are handled alike.
        val activeBuild = getActiveBuild(item.channel) ?: ""

        val (arg_list, newActiveBuild) = if (is_install) {
            if (activeBuild.isNotEmpty()) {
                Logger.info(STRINGS[15] + activeBuild)
                Logger.info(STRINGS[18] + item.feedItem.build)
                // Installing the build that is already active does nothing; for example, active
                // "X" and item build "X" return here without running the installer.
                if (activeBuild == item.feedItem.build) {
                    Logger.info(STRINGS[9])
                    return
                }
                // A prior active build selects the subsequent-install arguments, and the item's
                // build becomes the new active build.
                resharper_settings.subsequentInstallArgs to item.feedItem.build
            } else {
                Logger.info(STRINGS[28])
                resharper_settings.firstInstallArgs to item.feedItem.build
            }
        } else {
            // Uninstall is skipped when no build is recorded as active.
            if (activeBuild.isEmpty()) {
                Logger.info(STRINGS[20])
                return
            }
            Logger.info(STRINGS[22] + activeBuild)
            Logger.info(STRINGS[12] + item.feedItem.build)
            // Uninstall runs only when the active build equals this item's build, so removing an
            // item whose build is not the active one leaves the installation alone.
            if (activeBuild != item.feedItem.build) {
                Logger.info(STRINGS[17])
                return
            }
            // The empty string becomes the new active build after a successful uninstall, which
            // makes the next install take the first-install branch.
            resharper_settings.uninstallArgs to ""
        }

        // The hive replaces the placeholder in each argument before the log-file argument is
        // added, so the log path itself is never rewritten.
        val processArgs = prepareProcessArgs(arg_list, hive)

        // Log to logs directory
        val formatter = DateTimeFormatter.ofPattern(STRINGS[27])
        // A timestamp in the log file name gives each run its own log in the logs directory.
        val currentTimestamp = formatter.format(LocalDateTime.now())

        val logFile = logsDirectory / "${STRINGS[1]}$currentTimestamp${STRINGS[14]}"
        val processArgsWithLogFile = processArgs + listOf("${STRINGS[23]}$logFile")

        // Actually execute the processes
        try {
            Processes.executeProcessAndWait(installerExe, processArgsWithLogFile)
            // The active build is saved only after the installer process returns without throwing.
            setActiveBuild(item.channel, newActiveBuild)
        } catch (e: Throwable) {
            // Any failure, including from executeProcessAndWait or from saving the build, is only
            // logged, so install and uninstall hooks do not fail because of the installer.
            Logger.warn(e, STRINGS[10])
        }
    }

    /** Wrap calling the installer in a progress */
    private suspend fun callReSharperUninstaller(item: LocalFeedItem) {
        val progressMessage = getI18n().tr(STRINGS[21])
        Logger.info(progressMessage)

        // The indeterminate progress is created before the run and closed in finally, so it is
        // closed even when hive lookup or installer lookup throws.
        val progress = progressManager.createProgress(progressMessage, ActionProgress.ProgressType.INDETERMINATE)
        try {
            // The false flag selects the uninstall branch with uninstall arguments.
            callReSharperInstallerWithoutProgress(item, false)
        } finally {
            progress.advance(1)
            progress.close()
        }
    }

    private suspend fun callReSharperInstaller(item: LocalFeedItem) {
        Logger.info(STRINGS[24] + item.feedItem.presentableFullNameAndVersion + STRINGS[31])

        val progressMessage = getI18n().tr(STRINGS[7])
        val progress = progressManager.createProgress(progressMessage, ActionProgress.ProgressType.INDETERMINATE)
        try {
            // The true flag selects first-install or subsequent-install arguments depending on the
            // stored active build.
            callReSharperInstallerWithoutProgress(item, true)
        } finally {
            progress.advance(1)
            progress.close()
        }
    }

    companion object {

        // Packed string tables, decoded on class initialization
        private val STRINGS: Array<String> =
            decodeStrings(32, "", 22, 45, "", 48, 89, 0x2d, intArrayOf(56, 63, 49, 39, 33, 77, 45))
        /**
         * Used by the companion functions; indexes into both tables must match the order in which
         * decodeStrings fills them.
         */
        private val COMPANION_STRINGS: Array<String> =
            decodeStrings(41, "", 5, 62, "", 6, 16, 0x23, intArrayOf(57, 99, 5, 52, 113, 6, 35))

        /**
         * For each installed tool whose short name, wave and hive all match, adds one item per
         * listed executable that exists under the tool's path. Executables that are missing are
         * skipped, and a warning is logged once per matching tool.
         */
        private fun addTool(tools: List<InstalledDotNetTool>, wave: Int, hive: String, toolName: String, exeNames: List<String>, rootItem: RemoteFeedItem, toolsList: MutableList<LocalFeedItem>) {
            for (resharperTool in tools) {
                if (resharperTool.shortName == toolName &&
                    resharperTool.wave == wave &&
                    resharperTool.hive == hive) {
                    for (exeName in exeNames) {
                        val fullPath = resharperTool.path / exeName
                        if (!fullPath.exists()) {
                            continue
                        }
                        toolsList.add(makeOpenToolFeedItem(fullPath, rootItem.version, rootItem.build, toolName))
                    }

                    Logger.warn(COMPANION_STRINGS[0] + toolName + COMPANION_STRINGS[39] + wave + COMPANION_STRINGS[12] + hive +
                        COMPANION_STRINGS[37] + resharperTool.path + COMPANION_STRINGS[31] + exeNames.joinToString() + COMPANION_STRINGS[10])
                }
            }
        }

        /**
         * Collects the items that can be opened for a ReSharper entry: the matching Visual Studio installations
         * and the installed ReSharper tools.
         */
        fun getOpenFeedItems(localDetectedFeed: List<LocalFeedItem>, localEntry: ApplicationManagerModelLocalEntry): List<LocalFeedItem> {

            if (localEntry.localItem.feedItem.resharper == null) {
                return emptyList()
            }

            // The wave is the leading number of the root item's build; for example, a build
            // "231.9011" gives 231. A non-numeric build yields no items.
            val rootResharperVersion = localEntry.rootItem.build.split('.').first().toIntOrNull() ?: return emptyList()
            // Without a hive in the entry's settings, no tool or Visual Studio installation can be
            // matched, so nothing is returned.
            val hive = getHiveFromChannelSettings(localEntry.settings) ?: return emptyList()

            val installedTools = detectInstalledDotNetTools()

            // Match up a tool
            val matching_feed_items = localDetectedFeed.filter {
                item ->
                if (!VisualStudio.isVisualStudioApplicationType(item.applicationType)) {
                    return@filter false
                }

                // Only Visual Studio items whose hive equals the entry's hive are kept.
                if (VisualStudio.getHive(item) != hive) {
                    return@filter false
                }

                // The Visual Studio major version comes from its build; for example, "17.8.3"
                // gives 17, which is appended to the tool short-name prefix below.
                val vsVersion = item.build.split('.').first().toIntOrNull() ?: return@filter false
                val instanceId = VisualStudio.getInstanceId(item)

                // A tool's hive includes the instance id when there is one, so for instance id
                // "ab" and hive "h" the tool must report hive "abh".
                val localHive = if (instanceId != null) {
                    "$instanceId$hive"
                } else {
                    hive
                }

                // An item is kept only if some installed tool matches its Visual Studio version,
                // the combined hive and the wave taken from the root build.
                installedTools.any { tool ->
                    tool.shortName == "${COMPANION_STRINGS[2]}$vsVersion" && tool.hive == localHive && tool.wave == rootResharperVersion
                }
            }

            // The matched Visual Studio items come first in the result, followed by the tool items
            // that addTool appends.
            val matchingVSVersion = matching_feed_items.toMutableList()

            // Add all the tools
            addTool(installedTools, rootResharperVersion, hive, COMPANION_STRINGS[3], listOf(COMPANION_STRINGS[16]), localEntry.rootItem, matchingVSVersion)
            addTool(installedTools, rootResharperVersion, hive, COMPANION_STRINGS[1], listOf(COMPANION_STRINGS[9], COMPANION_STRINGS[28]), localEntry.rootItem, matchingVSVersion)
            addTool(installedTools, rootResharperVersion, hive, COMPANION_STRINGS[23], listOf(COMPANION_STRINGS[26]), localEntry.rootItem, matchingVSVersion)
            addTool(installedTools, rootResharperVersion, hive, COMPANION_STRINGS[34], listOf(COMPANION_STRINGS[29]), localEntry.rootItem, matchingVSVersion)

            // Adjusted JSON copy of the entry's feed item; it is built but not applied to the returned items
            val underlyingFeedItem = localEntry.localItem.feedItem.toJson().toMutableMap();
            underlyingFeedItem.put(COMPANION_STRINGS[35], true)
            underlyingFeedItem.put(COMPANION_STRINGS[15], COMPANION_STRINGS[30])

            val existingEnv = toObject(underlyingFeedItem[COMPANION_STRINGS[33]]).toMutableMap()
            existingEnv.put(COMPANION_STRINGS[24], "${COMPANION_STRINGS[6]}$hive")
            underlyingFeedItem.set(COMPANION_STRINGS[11], existingEnv)

            // Make them be Run as admin?
            if (localEntry.settings?.runAsAdmin == true) {
                // The run-as-admin flag from the settings applies to every returned item, Visual
                // Studio and tool items alike.
                return matchingVSVersion.map {
                    item -> item.withRunAsAdministrator(true)
                }
            }
            return matchingVSVersion
        }

        /**
         * Builds a detected item for a tool executable. The file name serves as its application
         * type and launch command, and the root entry's version and build are reused.
         */
        private fun makeOpenToolFeedItem(toolPath: File, version: String, build: String, title: String): LocalFeedItem {
            val itemId = toolPath.name

            val iconUrl = getIconUrlFromExe(toolPath)


            // A Copy package with an empty URL and zero size only carries the command; nothing is
            // downloaded for it.
            val appPackage = ApplicationPackage(
                os = RemoteOs.Windows,
                type = ApplicationPackageType.Copy,
                url = "",
                size = 0,
                command = toolPath.name,
            )

            val feedItem = RemoteFeedItem(applicationType = itemId,
                name = title,
                iconUrl = iconUrl,
                version = version,
                build = build,
                `package` = appPackage)

            val parentDir = toolPath.parent
            // The channel is marked as detected and keyed by the executable path and name.
            val fakeLocalChannel = LocalChannel(isDetected = true, toolPath, toolPath.name, COMPANION_STRINGS[8], false)

            // The install location is the executable's parent directory, so the relative command
            // resolves inside it.
            return LocalFeedItem.detectedApplication(feedItem, installLocation = parentDir, channel = fakeLocalChannel, null, title = title)
        }

        fun getHiveFromChannelSettings(channel_settings: ChannelSettings?) : String? {
            return channel_settings?.resharper?.hive;
        }

        fun getReSharperInstallerExe(installPath: File): File {
            // listFiles returns null when the path is not a readable directory; this is checked
            // first so the error message names the path.
            val exeCandidates = installPath.listFiles({_, name -> name.endsWith(COMPANION_STRINGS[4])})
            checkNotNull(exeCandidates) { "${COMPANION_STRINGS[21]}$installPath" }
            check(exeCandidates.isNotEmpty()) { "${COMPANION_STRINGS[36]}$installPath" }
            // More than one match is rejected with the list of candidate names, so single() below
            // cannot throw.
            check(exeCandidates.size <= 1) {
                "${COMPANION_STRINGS[27]}$installPath${COMPANION_STRINGS[25]}${exeCandidates.joinToString { it.name }}"
            }

            return exeCandidates.single()
        }

        /** Substitute the hive name placeholder in the user supplied argument list. */
        fun prepareProcessArgs(user_provided_args: List<String>, hive: String): List<String> {
            // Every occurrence of the placeholder in every argument is replaced, and arguments
            // without it pass through unchanged.
            return user_provided_args.map {
                it.replace(COMPANION_STRINGS[22], hive)
            }
        }

        /** Decodes a string table stored as two length-prefixed, XOR-encoded blocks. */
        private fun decodeStrings(
            count: Int,
            firstData: String, firstLength: Int, firstKey: Int,
            secondData: String, secondLength: Int, secondKey: Int,
            shortMask: Int, keys: IntArray,
        ): Array<String> {
            // Entries are filled in order across both blocks, and the cast at the end relies on
            // the blocks yielding exactly count strings.
            val result = arrayOfNulls<String>(count)
            var index = 0
            // Each block is processed with its own starting length and key; the first entry's
            // length is given by the parameter instead of being read from the data.
            for ((data, startLength, key) in listOf(Triple(firstData, firstLength, firstKey), Triple(secondData, secondLength, secondKey))) {
                var length = startLength
                var position = 0
                while (true) {
                    // Takes the current entry as a slice of the data, with position pointing just
                    // past its length character.
                    val chars = data.substring(position, position + length).toCharArray()
                    // A one-character entry is first XORed with shortMask before the general key
                    // is applied.
                    if (chars.size < 2) {
                        chars[0] = (chars[0].code xor shortMask).toChar()
                    }
                    for (i in chars.indices) {
                        // Character i is XORed with the block key combined with keys[i % 7], so
                        // for example the eighth character reuses keys[0].
                        chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
                    }
                    // Strings are interned, so equal decoded values share one instance.
                    result[index++] = String(chars).intern()
                    position += length
                    if (position >= data.length) {
                        break
                    }
                    // After an entry, the next data character holds the next entry's length, and
                    // position moves past it; the block ends when position reaches the data
                    // length.
                    length = data[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
