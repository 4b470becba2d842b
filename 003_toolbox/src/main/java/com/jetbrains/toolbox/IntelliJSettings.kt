/*
 * Keeps an IntelliJ-platform item's channel vmoptions file and plugins directory up to date as
 * items are installed, changed, refreshed and removed. The file sits next to the item's
 * application directory. It is built from the first available source: the existing file, a
 * previous item, another item in the same channel, the user's vmoptions or the platform defaults.
 * Every path then goes through ensureCorrectSettings, which raises Xmx, clears stale temp paths
 * and writes path-derived properties. Install steps and commands get a temporary vmoptions copy,
 * reached through an environment variable, so the channel file itself is not edited. Option names
 * and messages come from the decoded string tables.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import com.jetbrains.toolbox.datamodel.WithAdditionalEnvironmentVariables
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import com.jetbrains.toolbox.util.sha256base64
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files

// Obfuscated string table, decoded when the file's properties are initialized
private val strings: Array<String?> = decodeStrings()

@JvmField
val settings_intellij_platform: String = strings[10]!!

private val ide_no_platform_update_property : String = strings[7]!!

@JvmField
val model_reset_to_defaults: String = strings[3]!!

@JvmField
val model_xmx: String = strings[21]!!

@JvmField
val model_default_xmx: String = strings[5]!!

@JvmField
val model_data_location : String = strings[14]!!

/**
 * The middle table entry is added only on Windows, so the environment variable name differs by
 * platform.
 */
val env_idea_vmoptions_file : String = strings[0] + (if (OS.isWindows()) strings[2] else "") + strings[9]

/**
 * Reads the file, lets the callback edit it in memory and writes it back to the same path; if the
 * callback throws, save is never reached and the file stays as it was.
 */
fun editVmOptions(path: File, editor: (VmOptionsEditor) -> Unit) {
  val executed_editor = VmOptionsEditor.readVmOptions(path)
  editor(executed_editor)
  executed_editor.save(path)
}


/**
 * Returns an empty string when either path is blank or when the two normalized paths are not
 * "common prefix + their own table suffix". Otherwise it returns the shared prefix with trailing
 * slashes trimmed, as a canonical path.
 */
fun getCommonDataFolder(configPath: String?, systemPath : String?): String {
  if(configPath.isNullOrBlank() || systemPath.isNullOrBlank())
    return ""

  val left: String = normalizeVmOptionsPath(configPath)
  val right: String = normalizeVmOptionsPath(systemPath)
  val common: String = left.commonPrefixWith(right)
  if (left != (common + strings[11]) || right != (common + strings[4])) {
    return ""
  }

  return File(common.trimEnd('/')).canonicalPath
}

/**
 * Sibling of the application directory, so it survives replacing that directory: an applicationDir
 * of /x/ch/123 gives /x/ch/ plus "123" plus the table suffix.
 */
fun getChannelVmOptionsPath(item : LiteLocalFeedItem) : File = item.applicationDir.let { div(it.parentFile, it.name + strings[1]) }

/**
 * Same sibling naming as the vmoptions path, with a different suffix.
 */
fun LiteLocalFeedItem.getPluginsPath() = applicationDir.let { div(it.parentFile, it.name + strings[15]) }

/**
 * Trims whitespace and strips every occurrence of one table entry before the paths are compared.
 */
private fun normalizeVmOptionsPath(raw: String): String {
  return raw.trim().replace(strings[16]!!, "").replace("", "")
}

// Two encoded blocks, each a sequence of entries preceded by their length
private fun decodeStrings(): Array<String?> {
  // Capacity is fixed at 22, so the two blocks together must yield at most 22 entries.
  val decoded = arrayOfNulls<String>(22)
  var count = 0
  // Each triple is the encoded block, its key and the length of its first entry.
  for ((data, key, firstLength) in listOf(Triple("", 29, 4), Triple("", 7, 6))) {
    var length = firstLength
    var start = -1
    while (true) {
      // start begins at -1 so the first entry starts at index 0; later it skips the length char.
      // With a first length of 4 the entry is 0..3, the char at 4 gives the next length L, and the
      // next entry is 5..4+L.
      start++
      decoded[count++] = decodeString(key, data.substring(start, start + length))
      start += length
      if (start >= data.length) break
      length = data[start].code
    }
  }
  return decoded
}

/**
 * Reverses the encoding of one entry by XOR-ing every char with the key combined with a position
 * mask.
 */
private fun decodeString(key: Int, text: String): String {
  val chars = text.toCharArray()
  // One-char entries get an extra XOR before the general loop.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x52).toChar()
  }
  for (index in chars.indices) {
    // The mask repeats every seven positions, so index 7 uses the same mask as index 0.
    val mask = when (index % 7) {
      0 -> 64
      1 -> 3
      2 -> 38
      3 -> 11
      4 -> 7
      5 -> 41
      else -> 82
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  // Interning makes equal decoded strings share one instance.
  return String(chars).intern()
}

/**
 * Application handler for IntelliJ-platform items; inside the class, strings refers to the
 * companion's 79-entry table, not the file-level one.
 */
@Suppress("KotlinConstantConditions")
class IntelliJSettings(
    private val historyHolder: LocalApplicationsHistoryHolder,
    private val localFeedItemsProvider: LocalFeedItemsProvider,
    private val intelliJPluginsProxy: IntelliJPluginsProxy
) : ApplicationHandler() {

    override val name: String = strings[25]
    /**
     * Strips the per-item sidecar data (vmoptions file, plugins directory, plugin proxy options)
     * from a base image before it is patched.
     */
    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        removeVmOptionsFile(baseImageFeedItem)
        removePluginsDirectory(baseImageFeedItem)
        removeIntelliJFeedProxy(baseImageFeedItem)
    }

    /**
     * A fresh install has no previous item, so vmoptions come from the channel, user or default
     * sources, and then the plugins directory is set up.
     */
    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        handleVmOptions(item, null)
        applyPluginsDirectory(item, null, intelliJPluginsProxy)
    }

    /**
     * Vmoptions are settled first because both the proxy update and the plugins step read and
     * rewrite the channel file.
     */
    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
        handleVmOptions(item, previous)
        ensureIntelliJFeedProxy(item, intelliJPluginsProxy)
        applyPluginsDirectory(item, previous, intelliJPluginsProxy)
    }

    /**
     * The casts require the item to be a LiteLocalFeedItem at runtime; otherwise a
     * ClassCastException is thrown.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        removePluginsDirectory(item as LiteLocalFeedItem)
        removeIntelliJFeedProxy(item as LiteLocalFeedItem)
        removeVmOptionsFile(item as LiteLocalFeedItem)
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {}

    /**
     * force = true makes ensureCorrectSettings save the file even when no check finds a change.
     */
    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        ensureCorrectSettings(item, intelliJPluginsProxy, true)
    }


    /**
     * Returns the options with the vmoptions environment variable set, plus the file it names. The
     * file is a copy of the channel vmoptions in tempDir, or a path with no file yet if the
     * channel file is missing. copyTo runs without overwrite, so a leftover target from an earlier
     * call in the same tempDir makes it throw.
     */
    private fun <T : WithAdditionalEnvironmentVariables<T>> withVmoptionsPath(
        options: T,
        tempDir: File,
        item: LocalFeedItem
    ): Pair<T, File> {
        val existingVmOptionsPath = options.additionalEnvironmentVariables[env_idea_vmoptions_file]
        if (existingVmOptionsPath != null) {
            // Reuse the vmoptions file already set for this step
            return options to File(existingVmOptionsPath)
        }

        val vmOptionsFile = tempDir / (item.build + strings[76])

        val channelVmOptionsFile = getChannelVmOptionsPath(item)
        if (channelVmOptionsFile.exists()) {
            channelVmOptionsFile.copyTo(vmOptionsFile)
        }

        // If the platform options name their own vmoptions variable, it gets the same absolute
        // path as the standard variable; both are added through the type's plus operator.
        return options
            .let { previous ->
                val name = previous.intellijOptions?.vmoptionsEnvironmentVariable
                if (name == null) previous else (previous + (name to vmOptionsFile.absolutePath))
            }
            .let { it + (env_idea_vmoptions_file to vmOptionsFile.absolutePath) } to vmOptionsFile
    }

    /**
     * Prepares an install step to run against a temporary vmoptions file. It copies or creates the
     * listed directories in tempDir, points their properties at those copies, points the log
     * property at logsDir and merges in extra content and proxy options. The channel file is left
     * untouched.
     */
    override fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep {
        val intellijOptions = step.intellijOptions

        // The environment variable is attached even when the step has no IntelliJ options; only
        // the editing below is skipped.
        val (stepWithVmopts, environmentVmoptions) = withVmoptionsPath(step, tempDir, item)
        if (intellijOptions == null) {
            return stepWithVmopts
        }
        val vmoptions = VmOptionsEditor.readVmOptions(environmentVmoptions)

        // When directories are to be copied, a config-directory property that points outside the
        // channel directory is rejected. errorResult never returns, as its use after ?: shows.
        if (intellijOptions.dirsToCopy.isNotEmpty()) {
            val installedConfigDirectory = vmoptions.getSystemProperty(strings[17])
            if (installedConfigDirectory != null && !installedConfigDirectory.startsWith(
                    IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(item.channel.channelDirectory)
                )
            ) {
                errorResult(strings[67])
            }
        }

        // copy dirs into tempDir and point the vmoptions to the copies
        (intellijOptions.dirsToCopy).forEach { dirName ->
            val configDir = resolveIntellijConfigDirectory(item, vmoptions, dirName)
                ?: errorResult(strings[21] + dirName + strings[18] + item.installDir)

            if (!configDir.exists()) errorResult(strings[38] + configDir + strings[56])

            Logger.debug(step.id + strings[31] + configDir + strings[26] + tempDir)
            val targetDir = tempDir / dirName

            configDir.copyRecursively(targetDir)
            vmoptions.setSystemProperty(
                dirName,
                IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(targetDir),
            )
        }

        // create required directories in tempDir
        (intellijOptions.dirsToCreate).forEach { dirName ->
            val targetDir = tempDir / dirName
            targetDir.mkdirs()
            vmoptions.setSystemProperty(
                dirName,
                IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(targetDir)
            )
        }

        vmoptions.setSystemProperty(
            strings[75],
            IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(logsDir)
        )

        if (intellijOptions.additionalVmoptionsContent.isNotEmpty()) {
            vmoptions.applyVmOptions(VmOptionsEditor.fromString(intellijOptions.additionalVmoptionsContent))
        }

        // Proxy options are applied and a table prefix is stripped before the temporary file is
        // written back.
        ensureIntelliJFeedProxy(vmoptions, intelliJPluginsProxy, item)
        vmoptions.removeOptionsByPrefix(strings[43])
        vmoptions.save(environmentVmoptions)

        return stepWithVmopts
    }

    /**
     * A command gets its own temporary vmoptions only when it carries extra vmoptions content;
     * otherwise it is returned unchanged and no file is copied.
     */
    override fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: AdditionalInstallStep.Command,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep.Command {
        val vmoptionsContent = command.intellijOptions?.additionalVmoptionsContent

        if (vmoptionsContent.isNullOrEmpty()) {
            return command
        }

        val (commandWithVmopts, environmentVmoptions) = withVmoptionsPath(command, tempDir, item)
        val vmoptions = VmOptionsEditor.readVmOptions(environmentVmoptions)
        vmoptions.applyVmOptions(VmOptionsEditor.fromString(vmoptionsContent))

        ensureIntelliJFeedProxy(vmoptions, intelliJPluginsProxy, item)
        vmoptions.removeOptionsByPrefix(strings[45])

        vmoptions.save(environmentVmoptions)

        return commandWithVmopts
    }

    /**
     * Only logs: each trimmed line of a table-named file in logsDir is written to the debug log.
     * Nothing is deleted or changed.
     */
    override fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ) {
        val productInfo = logsDir / strings[0]
        Logger.info(productInfo.name + strings[23])

        if (productInfo.exists()) {
            for (buildFromFile in productInfo.readLines()) {
                val build = buildFromFile.trim()
                Logger.debug(step.id + strings[29] + build)
            }
        }

        Logger.info(productInfo.name + strings[68])
    }

    /**
     * The sources are tried in order: existing channel file, the previous item's file, other
     * channel items in history order, user vmoptions, then platform defaults. The first one that
     * applies wins. The finally block runs on every early return, so an existing file is always
     * brought up to current defaults.
     */
    fun handleVmOptions(item: LocalFeedItem, previous: LocalFeedItem?) {
        item.feedItem.intelliJPlatform ?: return // non-IDEA versions are skipped
        // Both restore steps run before the channel file is chosen, so user vmoptions copied below
        // already carry the restored Xmx.
        restoreOriginalFilesInBin(item.installDir)
        restoreUserVmOptions(item)

        val channelVmOptionsFile = getChannelVmOptionsPath(item)
        try {
            // If for platform_item there is already a settings file, then skip creating a new one
            // and just update the corresponding default settings
            if (channelVmOptionsFile.exists()) {
                Logger.debug(strings[66] + channelVmOptionsFile)
                return
            }

            // Checking existence here avoids makeChannelVmOptionsFromPreviousItem's read of a
            // missing file.
            if (previous != null && getChannelVmOptionsPath(previous).exists()) {
                makeChannelVmOptionsFromPreviousItem(previous, item)
                return
            }

            // Other installed items of the same channel may already have settings to migrate from
            getOtherChannelItems(item).forEach { previousChannelItem ->
                val previousChannelVmOptions = getChannelVmOptionsPath(previousChannelItem)
                if (previousChannelVmOptions.exists()) {
                    makeChannelVmOptionsFromPreviousItem(previousChannelItem, item)
                    return
                }
            }

            val userVmOptions = getUserVmOptionsPath(item)
            if (userVmOptions != null && File(userVmOptions).exists()) {
                makeChannelVmOptionsFromUserVmOptions(userVmOptions, item)
            } else {
                makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            }
        } finally {
            if (channelVmOptionsFile.exists()) {
                // apply the current defaults even if the file already existed
                ensureCorrectSettings(item, intelliJPluginsProxy)
            }
        }
    }

    /**
     * Fails for items without platform data. Returns null when no user vmoptions file is
     * configured, otherwise the configured path with environment variables expanded.
     */
    private fun getUserVmOptionsPath(item: LocalFeedItem): String? {
        val platformData = item.feedItem.intelliJPlatform
        if (platformData == null) {
            errorResult(strings[11])
        }
        val userVmOptionsFilePath = platformData.userVmOptionsFile
        if (userVmOptionsFilePath.isEmpty()) {
            return null
        }
        return expandEnvironmentVariables(userVmOptionsFilePath)
    }

    /**
     * Installed items of the same channel, excluding any with the same install directory as the
     * active one, ordered by the channel history.
     */
    private fun getOtherChannelItems(activeItem: LocalFeedItem): List<LocalFeedItem> {
        return historyHolder.getHistory(activeItem.channel)
            .sortDiskItems(localFeedItemsProvider.localInstalledFeed.filter { item ->
                item.channel == activeItem.channel && !item.isEqualByInstallDir(activeItem)
            })
    }

    /**
     * Windows only: files in the bin directory ending in a table suffix are renamed to their name
     * without the last extension. A failed move is logged and the loop goes on with the next file.
     */
    private fun restoreOriginalFilesInBin(installDir: String) {
        if (OS.isWindows) {
            val binDir = File(installDir, strings[61])
            val oldJreExes = binDir.listFiles {file ->
                file.isFile && file.name.endsWith(strings[14])
            }.orEmpty()

            oldJreExes.forEach { file ->
                val newFile = File(binDir, file.nameWithoutExtension)
                Logger.warn(strings[70] + file + strings[32] + newFile)
                try {
                    moveFile(file, newFile)
                } catch (error: Throwable) {
                    Logger.error(error, strings[19] + file + strings[27] + newFile)
                }
            }
        }
    }

    /**
     * Copies the previous item's channel file for the new item. If the copy fails, it falls back
     * to platform defaults. If the two platforms' default contents differ, the copy is upgraded
     * from old to new defaults and the proxy options are swapped. If they are equal, the copy is
     * kept as is.
     */
    fun makeChannelVmOptionsFromPreviousItem(previous_item: LocalFeedItem, item: LocalFeedItem) {
        val vmOptionsPath = getChannelVmOptionsPath(item)
        val previousVmOptionsPath = getChannelVmOptionsPath(previous_item)
        // The previous content is read up front so it can be logged after the copy.
        val previousVmOptionsContent = previousVmOptionsPath.readText(OS.systemCharset)

        val intelliJPlatformData = item.feedItem.intelliJPlatform
        if (intelliJPlatformData == null) {
            Logger.warn(strings[59])
            return
        }

        val previousPlatformData = previous_item.feedItem.intelliJPlatform
        if (previousPlatformData == null) {
            Logger.warn(strings[64])
            return
        }

        if (!previousVmOptionsPath.exists()) {
            Logger.warn(strings[78] + previousVmOptionsPath)
            return
        }

        try {
            // copyTo without overwrite throws if the target exists; handleVmOptions calls this
            // only once it has found no channel file.
            previousVmOptionsPath.copyTo(vmOptionsPath)
            Logger.info(strings[62] + previousVmOptionsPath +
                    strings[73] + vmOptionsPath
            )
        } catch (e: Throwable) {
            Logger.error(
                e,
                strings[77] +  previousVmOptionsPath +
                    strings[10] + vmOptionsPath +
                    strings[51]
            )
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            return
        }

        // get default vmoptions from previous version
        val allowedVmoptionsPrevious = previousPlatformData.vmOptionsContent
        // get default vmoptions from the new version
        val allowedVmoptionsCurrent = intelliJPlatformData.vmOptionsContent

        // With identical defaults there is nothing to migrate, and the copied file is left as it
        // is.
        if (allowedVmoptionsPrevious != allowedVmoptionsCurrent) {
            Logger.info(strings[37] + vmOptionsPath)
            Logger.info(
                strings[57] + previousVmOptionsContent +
                    strings[41]
            )
            Logger.info(
                strings[48] + allowedVmoptionsPrevious +
                    strings[39]
            )
            Logger.info(strings[24] + allowedVmoptionsCurrent + strings[39])

            try {
                // Upgrade, removal of the old item's proxy options and adding the new ones all
                // work on the new path; any failure there rewrites the file from defaults.
                upgradeVmOptions(vmOptionsPath, allowedVmoptionsPrevious, allowedVmoptionsCurrent)
                removeIntelliJFeedProxy(previous_item, vmOptionsPath)
                ensureIntelliJFeedProxy(item, intelliJPluginsProxy, vmOptionsPath)
            } catch (e: Throwable) {
                Logger.error(
                    e,
                    strings[5] + vmOptionsPath +
                        strings[4] + allowedVmoptionsPrevious +
                        strings[9] + allowedVmoptionsCurrent +
                        strings[53] +  e.message
                )
                makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            }

            // make sure the resulting file can be read
            try {
                // A read failure here is turned into an error result with the cause attached.
                vmOptionsPath.readText(OS.systemCharset)
            } catch (e: Throwable) {
                errorResult(
                    strings[65] + strings[72] + e.message,
                    e
                )
            }
        }
    }

    /**
     * Replaces the channel file with a copy of the user's vmoptions; if the copy fails, the file
     * is built from platform defaults instead.
     */
    fun makeChannelVmOptionsFromUserVmOptions(user_vm_options_path: String, item: LocalFeedItem) {
        val vmOptionsPath = getChannelVmOptionsPath(item)
        if (vmOptionsPath.exists()) {
            vmOptionsPath.delete()
        }
        Logger.info(strings[6] +
                user_vm_options_path +
                strings[15] +
                vmOptionsPath
        )

        try {
            File(user_vm_options_path).copyTo(vmOptionsPath)
        } catch (e: Throwable) {
            Logger.error(
                e,
                strings[63] + user_vm_options_path +
                    strings[10] + vmOptionsPath +
                    strings[13] + e.message +
                    strings[28]
            )
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
        }
    }

    /**
     * Done at most once per user vmoptions directory. The marker is written before the edit, so a
     * failed edit is not retried on the next call. Any item reaching the edit has platform data,
     * because getUserVmOptionsPath fails otherwise, so the !! holds.
     */
    fun restoreUserVmOptions(item: LocalFeedItem) {
        val userVmOptionsPath = getUserVmOptionsPath(item) ?: return
        val userVmOptionsFile = File(userVmOptionsPath)
        if (!userVmOptionsFile.exists()) return

        val userVmOptionsDirectory = userVmOptionsFile.parentFile

        // marker file: the user vmoptions are restored only once
        val restoredFile = userVmOptionsDirectory / strings[2]
        if (restoredFile.exists()) {
            Logger.debug(strings[74] + restoredFile +
                    strings[42])
            return
        }

        try {
            restoredFile.writeText("")
        } catch (error: Throwable) {
            Logger.error(error, strings[33] + error.message)
        }

        try {
            editVmOptions(userVmOptionsFile) { editor ->
                editor.setXmx(getDefaultXmx(item.feedItem.intelliJPlatform!!))
            }
        } catch (error: Throwable) {
            Logger.error(error, strings[22] + userVmOptionsPath + strings[30] +
                    error.message
            )
        }
    }

    /**
     * Deletes only a regular file; a directory at that path is left alone.
     */
    fun removeVmOptionsFile(item: LiteLocalFeedItem) {
        val vmOptionsPath = getChannelVmOptionsPath(item)
        if (vmOptionsPath.isFile) {
            vmOptionsPath.delete()
        }
    }

    fun removePluginsDirectory(item: LiteLocalFeedItem) {
        val vmOptionsPath = item.getPluginsPath()
        if (vmOptionsPath.exists()) {
            vmOptionsPath.deleteRecursively()
        }
    }

    /**
     * A set property wins and is returned without checking that it exists. Otherwise the
     * platform's default directory is returned only if present on disk, else null.
     */
    fun resolveIntellijConfigDirectory(
        item: LocalFeedItem,
        vmoptions: VmOptionsEditor,
        name: String
    ): File? {
        val value = vmoptions.getSystemProperty(name)
        if (value != null) {
            return File(value)
        }
        return item.feedItem.intelliJPlatform?.getDefaultDirectory(name)?.takeIf { it.exists() }
    }

    companion object {
        /**
         * Arguments: entry count, two encoded blobs with their first chunk lengths and keys, the
         * mask for one-char entries, and a seven-entry key table.
         */
        private val strings: Array<String> = decodeStrings(
            79,
            "", 8, 41,
            "", 54, 55,
            0x74, intArrayOf(21, 90, 14, 21, 111, 35, 116)
        )

        private val encodedNames: Array<String> = decodeStrings(
            57,
            "", 56, 20,
            "", 24, 91,
            0x27, intArrayOf(47, 83, 97, 39, 70, 106, 39)
        )

        // Each blob is a chain of chunks: the first chunk has the given length,
        // every following chunk is preceded by a char holding its length
        private fun decodeStrings(
            count: Int,
            firstBlob: String,
            firstChunkLength: Int,
            firstKey: Int,
            secondBlob: String,
            secondChunkLength: Int,
            secondKey: Int,
            singleCharMask: Int,
            keyTable: IntArray
        ): Array<String> {
            // The array is sized by count; the two blobs must fill every slot for the unchecked
            // cast below to hold.
            val result = arrayOfNulls<String>(count)
            var next = 0
            for ((blob, chunkLength, key) in listOf(
                Triple(firstBlob, firstChunkLength, firstKey),
                Triple(secondBlob, secondChunkLength, secondKey)
            )) {
                var length = chunkLength
                var index = -1
                while (true) {
                    // As in the file-level decoder, index starts at -1 so the first chunk begins
                    // at 0 and later iterations step over the length char.
                    index++
                    val chars = blob.substring(index, index + length).toCharArray()
                    if (chars.size < 2) {
                        chars[0] = (chars[0].code xor singleCharMask).toChar()
                    }
                    for (i in chars.indices) {
                        // Each char is XOR-ed with the blob key combined with keyTable[i % 7], so
                        // the table repeats every seven chars.
                        chars[i] = (chars[i].code xor (key xor keyTable[i % 7])).toChar()
                    }
                    result[next++] = String(chars).intern()
                    index += length
                    if (index >= blob.length) break
                    length = blob[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Items without platform data are skipped. A plugins option already pointing outside the
         * channel directory is left alone. Otherwise the item's plugins directory is created if
         * needed, the property is set to it, the file is saved and the settings are checked.
         */
        fun applyPluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?, proxy: IntelliJPluginsProxy) {
            item.feedItem.intelliJPlatform ?: return // non-IDEA versions are skipped
            val channelVmOptions = getChannelVmOptions(item)

            val installedPluginDirectory = channelVmOptions.getOptionsByPrefix(encodedNames[3]).firstOrNull()
            if (installedPluginDirectory != null && !installedPluginDirectory.startsWith(
                    IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(item.channel.channelDirectory)
                )
            ) {
                Logger.info(encodedNames[44] + item + encodedNames[50] + installedPluginDirectory)
                Logger.info(encodedNames[51])
                return
            }

            val pluginsDirectory = item.getPluginsPath()
            if (!pluginsDirectory.isDirectory) {
                // Only a missing directory is seeded, from the first existing base directory; an
                // existing plugins directory is never overwritten.
                resolveBasePluginsDirectory(item, previous)?.let { basePluginsDirectory ->
                    Files.createDirectory(pluginsDirectory.toPath())
                    basePluginsDirectory.copyRecursively(pluginsDirectory)
                }
            }

            // With no base to copy from, an empty plugins directory is created so the property
            // always points at a real directory.
            if (!pluginsDirectory.isDirectory) {
                pluginsDirectory.mkdir()
            }

            channelVmOptions.setSystemProperty(
                encodedNames[19],
                IntelliJSettingsModelSectionProvider.toNativeSeparatorsInVmOptions(pluginsDirectory)
            )
            channelVmOptions.save(getChannelVmOptionsPath(item))

            ensureCorrectSettings(item, proxy)
        }

        /**
         * Priority: previous item's plugins directory, then the previous platform's default, then
         * the current platform's default; the first that is a directory is used.
         */
        private fun resolveBasePluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?): File? {
            return listOf(
                previous?.getPluginsPath(),
                previous?.feedItem?.intelliJPlatform?.defaultPluginsDirectory,
                item.feedItem.intelliJPlatform?.defaultPluginsDirectory
            )
                .filterNotNull()
                .firstOrNull { it.isDirectory }
                ?.also {
                    Logger.info(encodedNames[37] + it)
                }
        }

        /**
         * Moves a vmoptions file from old to new defaults. Example: old defaults "-A", new "-A,
         * -B", file "-A, -C". -A stays because it is also new, -C stays because it never was a
         * default, and -B is merged in. The user's Xmx and four properties are carried over, then
         * the file is saved and checked against the new defaults without forcing.
         */
        fun upgradeVmOptions(
            vmoptionsPath: File,
            previousVmoptionsContent: String,
            nextVmoptionsContent: String
        ) {
            val currentVmOptionsContent = vmoptionsPath.readText(OS.systemCharset)
            val currentVmoptions = VmOptionsEditor.fromString(currentVmOptionsContent)
            val linesToRemove = previousVmoptionsContent.lines().map { it.trim() }.filter { it.isNotBlank() }
            val previousEditor = VmOptionsEditor.fromString(previousVmoptionsContent)
            val linesToAdd = nextVmoptionsContent.lines().map { it.trim() }.filter { it.isNotBlank() }

            // Blank lines are always dropped; a line goes only if it was an old default and is not
            // a new one.
            val filteredLines = currentVmOptionsContent.lines().filter { line ->
                val lineToDelete = line.isBlank() || (line.trim() in linesToRemove && line.trim() !in linesToAdd)
                !lineToDelete
            }
            val filteredEditor = VmOptionsEditor.fromList(filteredLines)
            // Only new default lines that were not already old defaults are merged in, so
            // unchanged defaults are not added twice.
            filteredEditor.applyVmOptions(VmOptionsEditor.fromList(linesToAdd.filter { it.trim() !in linesToRemove }))

            currentVmoptions.xmx?.let {
                // The user's Xmx is reapplied only when it differs from the old default; an
                // untouched default Xmx is left to the merged new lines.
                if (it != (previousEditor.xmx ?: "")) {
                    filteredEditor.setXmx(it)
                }
            }

            // These four properties keep their pre-upgrade values; a property absent from the old
            // file is skipped.
            listOf(encodedNames[39], encodedNames[11], encodedNames[19], encodedNames[25]).forEach {
                val value = currentVmoptions.getSystemProperty(it) ?: return@forEach
                filteredEditor.setSystemProperty(it, value)
            }

            filteredEditor.save(vmoptionsPath)
            ensureCorrectSettings(vmoptionsPath, nextVmoptionsContent, false)
        }

        /**
         * Every option matching any listed prefix is removed, and the file is rewritten even if
         * none matched.
         */
        fun removeIncompatible(vmoptions_path: File, incompatible_options: List<String>) {
            val vmoptions = VmOptionsEditor.readVmOptions(vmoptions_path)
            incompatible_options.forEach { option ->
                vmoptions.removeOptionsByPrefix(option)
            }

            vmoptions.save(vmoptions_path)
        }

        /**
         * Order: strip incompatible options, refresh the proxy options, then run the Xmx and
         * property checks. Non-platform items are skipped.
         */
        fun ensureCorrectSettings(item: LocalFeedItem, proxy: IntelliJPluginsProxy, force: Boolean = false) {
            val platformData = item.feedItem.intelliJPlatform ?: return
            val vmoptionsPath = getChannelVmOptionsPath(item)

            removeIncompatible(vmoptionsPath, platformData.incompatibleOptions)
            ensureIntelliJFeedProxy(item, proxy)
            ensureCorrectSettings(vmoptionsPath, platformData.vmOptionsContent, force)
        }

        /**
         * The default path is evaluated per call, so callers can aim the same edit at a copied
         * file.
         */
        fun ensureIntelliJFeedProxy(item: LocalFeedItem, proxy: IntelliJPluginsProxy, vmOptionsPath: File = getChannelVmOptionsPath(item)) {
            item.feedItem.intelliJPlatform ?: return
            val vmoptions = VmOptionsEditor.readVmOptions(vmOptionsPath)

            ensureIntelliJFeedProxy(vmoptions, proxy, item)
            vmoptions.save(vmOptionsPath)
        }

        /**
         * No-op when the file is missing or the platform has no authenticated plugins data;
         * otherwise the prefixes that data lists are stripped.
         */
        fun removeIntelliJFeedProxy(item: LiteLocalFeedItem, vmOptionsPath: File = getChannelVmOptionsPath(item)) {
            if (!vmOptionsPath.isFile) return
            val info = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return

            val vmoptions = VmOptionsEditor.readVmOptions(vmOptionsPath)
            info.vmOptionsPrefixesToRemove.forEach { prefix ->
                vmoptions.removeOptionsByPrefix(prefix)
            }
            vmoptions.save(vmOptionsPath)
        }

        fun getChannelVmOptions(item: LocalFeedItem): VmOptionsEditor {
            return VmOptionsEditor.readVmOptions(getChannelVmOptionsPath(item))
        }

        /**
         * With skipIfNoFile, a missing file is not created; otherwise the file is read and saved.
         */
        fun editChannelVmOptions(item: LocalFeedItem, skipIfNoFile: Boolean = false, action: (VmOptionsEditor) -> Unit) {
            val path = getChannelVmOptionsPath(item)
            if (skipIfNoFile && !path.isFile) return

            val vmoptions = VmOptionsEditor.readVmOptions(path)
            action(vmoptions)
            vmoptions.save(path)
        }

        /**
         * Leaves vmoptions untouched when the proxy resolves nothing. Otherwise the listed
         * prefixes are removed before adding, so matching options from earlier runs do not pile
         * up. Each added option has its placeholder replaced with the local plugins URL.
         */
        private fun ensureIntelliJFeedProxy(vmoptions: VmOptionsEditor, proxy: IntelliJPluginsProxy, item: LocalFeedItem) {
            val proxyInfo = proxy.resolveLocalPlugins(item) ?: return
            proxyInfo.feedItem.vmOptionsPrefixesToRemove.forEach { prefix ->
                vmoptions.removeOptionsByPrefix(prefix)
            }

            proxyInfo.feedItem.vmOptionsToAdd.forEach { prefix ->
                vmoptions.addOption(prefix.replace(encodedNames[38], proxyInfo.localPluginsUrl))
            }
        }

        /**
         * Patches the file against the defaults and saves only if a check changed something or
         * force is set. It returns without writing if the file is missing or the defaults lack a
         * usable Xmx.
         */
        private fun ensureCorrectSettings(
            vmoptions_path: File,
            default_vmoptions_content: String,
            force: Boolean
        ) {
            if (!vmoptions_path.exists()) {
                Logger.error(encodedNames[17] + vmoptions_path)
                return
            }

            val default_vmoptions = VmOptionsEditor.fromString(default_vmoptions_content)

            val current_vmoptions = VmOptionsEditor.readVmOptions(vmoptions_path)

            // =======================================================================
            // PATCHING VMOPTIONS
            // -----------------------------------------------------------------------
            // check default xmx
            val default_xmx = default_vmoptions.xmx
            val default_xmx_mb = default_vmoptions.xmxInMegaBytes

            if (default_xmx == null || default_xmx_mb == null) {
                Logger.error(encodedNames[7] + vmoptions_path)
                return
            }

            var shouldUpdate = force
            // check current options
            val current_xmx_mb = current_vmoptions.xmxInMegaBytes

            // Xmx is only raised, never lowered. Example: default 750 MB and current 512 MB, so
            // the default is written; current 2048 MB is kept; no Xmx at all gets the default.
            if (current_xmx_mb == null) {
                Logger.warn(encodedNames[36] + vmoptions_path + encodedNames[28] + default_xmx)
                current_vmoptions.setXmx(default_xmx)
                shouldUpdate = true
            } else if (current_xmx_mb < default_xmx_mb) {
                Logger.warn(
                    encodedNames[9] + current_xmx_mb +
                        encodedNames[45] + default_xmx_mb +
                        encodedNames[21] + default_xmx +
                        encodedNames[52] + vmoptions_path
                )

                current_vmoptions.setXmx(default_xmx)
                shouldUpdate = true
            }

            // When the checked property lacks its expected table value, a property is written and
            // the file marked for saving.
            if (current_vmoptions.getSystemProperty(encodedNames[26]) != encodedNames[24]) {
                Logger.info(encodedNames[49] + vmoptions_path)
                current_vmoptions.setSystemProperty(encodedNames[5], encodedNames[53])
                shouldUpdate = true
            }

            // get temp directory
            val tempDir = StandardPaths.getTempDir().canonicalPath

            // check that properties aren't pointing to a missing path inside the temp directory
            for (property in listOf(
                encodedNames[8],
                encodedNames[31],
                encodedNames[32],
                encodedNames[12]
            )) {
                val propertyValue = current_vmoptions.getSystemProperty(property)
                if (propertyValue != null) {
                    val propertyValueFile = File(propertyValue)

                    if (!propertyValueFile.exists()) {
                        if (propertyValueFile.canonicalPath.startsWith(tempDir)) {
                            // removing the path as it's a link to a not existing temp directory
                            Logger.debug(
                                property + "" + propertyValueFile.canonicalPath + encodedNames[48]
                            )
                            current_vmoptions.removeSystemProperty(property)
                            shouldUpdate = true
                        }
                    }
                }
            }

            // update the hash derived from the vmoptions path
            val scopePrefix = encodedNames[6]
            // The hash input is prefix + file path + suffix, reversed, then hashed, so moving the
            // file to another path changes the stored hash.
            val scopeString = scopePrefix + vmoptions_path + encodedNames[43]
            val reStr = scopeString.reversed()

            val scopeHash = reStr.sha256base64()
            if (current_vmoptions.getSystemProperty(encodedNames[34]) != scopeHash) {
                current_vmoptions.setSystemProperty(encodedNames[46], scopeHash)
                shouldUpdate = true
            }

            // property whose value is derived from the vmoptions path
            val absolutePath = vmoptions_path.path
            // The expected value is the file path as given plus a table suffix; it is rewritten
            // whenever the stored value differs.
            val expected = absolutePath + encodedNames[40]
            if (expected != current_vmoptions.getSystemProperty(encodedNames[22])) {
                current_vmoptions.setSystemProperty(encodedNames[18], expected)
                shouldUpdate = true
            }

            if (shouldUpdate) {
                Logger.info(encodedNames[14] + vmoptions_path)
                current_vmoptions.save(vmoptions_path)
            }
        }


        /**
         * Overwrites the channel file with the platform's default content, then checks it without
         * forcing. The !! throws for items without platform data.
         */
        fun makeChannelVmOptionsFromItemDefault(item: LocalFeedItem, proxy: IntelliJPluginsProxy) {
            val platformData = item.feedItem.intelliJPlatform!!
            val vmoptionsPath = getChannelVmOptionsPath(item)
            // get default vm options from the new version
            val allowedVmoptions = platformData.vmOptionsContent

            Logger.info(encodedNames[2] +
                    vmoptionsPath +
                    encodedNames[10] + allowedVmoptions +
                    encodedNames[30]
            )

            // writeText replaces any existing content, so earlier user edits in that file are
            // lost.
            vmoptionsPath.writeText(allowedVmoptions, OS.systemCharset)
            ensureCorrectSettings(item, proxy)
        }

        /**
         * Xmx parsed from the platform defaults; if the defaults have none, the error is logged
         * and a fixed table value is returned.
         */
        private fun getDefaultXmx(platform_data: IntelliJPlatformData): String {
            val defaultVmOptions = VmOptionsEditor.fromString(platform_data.vmOptionsContent)

            return defaultVmOptions.xmx ?: run {
                Logger.error(encodedNames[16] + platform_data.vmOptionsContent
                )
                return encodedNames[13]
            }
        }
    }
}
