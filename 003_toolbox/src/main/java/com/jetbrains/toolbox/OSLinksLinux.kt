/*
 * Keeps one key-value entry file per installed application inside applicationsPath. Install,
 * change and refresh events all go through updateDesktopEntry, which writes the icon, builds an
 * ordered key map and passes it to writeDesktopFile, while uninstall deletes the same file.
 * getItemHelperPathImpl builds that file's name from the item's window class and channel. Text
 * constants come from tables built by decodeStrings. After a file is written or deleted,
 * updateIconCache starts external refresh tools without waiting for them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.asString
import java.io.File
import org.tinylog.kotlin.Logger

class OSLinksLinux(private val applicationsPath: String, channelSettings : ChannelSettingsManagerBase) :
    OSLinks(channelSettings) {
    /**
     * mkdir creates only the last path segment, so a missing parent leaves the directory absent.
     * Any throwable is logged and construction still completes.
     */
    init {
        val applicationsDir = File(applicationsPath)
        if (!applicationsDir.exists()) {
            try {
                applicationsDir.mkdir()
            } catch (e: Throwable) {
                Logger.error(e)
            }
        }
    }

    override val name: String
        get() = ostr[27]

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        updateDesktopEntry(item)
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem) {
        updateDesktopEntry(item)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {

    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        val command = item.feedItem.`package`.command
        // An item with an empty command never gets an entry from updateDesktopEntry, so there is
        // nothing to remove.
        if (command.isEmpty()) return

        val itemHelper = retrieveItemHelperPath(item)
        val itemHelperFile = File(itemHelper)
        if (itemHelperFile.exists()) {
            if(!itemHelperFile.delete()) errorResult("${ostr[21]}$itemHelper")
            // The refresh tools run only when a file existed, whether or not the delete succeeded.
            updateIconCache()
        }
    }



    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        updateDesktopEntry(item)
    }

    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
        // A channel equal to ostr[7] adds no suffix. One starting with ostr[25] loses its first
        // two characters. Any other channel id is appended whole, so each channel gets its own
        // file name.
        val suffix = item.channelId.let {
            when {
                it == ostr[7] -> ""
                it.startsWith(ostr[25]) -> it.drop(2)
                else -> it
            }
        }
        val intelliJPlatform = item.feedItem.intelliJPlatform
        val fileName = (if (intelliJPlatform != null) intelliJPlatform.startupWMClass else baseName) + suffix + ostr[16]
        return File(applicationsPath, fileName).absolutePath
    }

    private object ConflictStrings {
        val strings = decodeStrings(
            8,
            "", 4, 127,
            "", 18, 107,
            0x55, intArrayOf(57, 49, 73, 102, 107, 56, 85)
        )
    }

    /**
     * Only logs. The entry at desktopFilePath is still written afterwards.
     */
    private fun checkConflictingDesktopFiles(desktopFilePath: String, startUpWMClass: String) {
        DetectedApplicationsScannerLinux.walkDesktopEntriesLocations { path, entry ->
            ConflictStrings.strings.run {
                // Matches another location's entry whose value under this[7] equals the window
                // class this item will use, skipping the file being written.
                if (path != desktopFilePath && entry[this[7]] == startUpWMClass) {
                    Logger.warn(this[3] + startUpWMClass + this[4] + path)
                    val iconFilePath = entry[this[0]]
                    val iconFile = File(iconFilePath ?: "")
                    // Escalate only when the file the other entry refers to is present
                    if (iconFile.exists()) {
                        Logger.error(this[2] + iconFilePath + this[1])
                    }
                }
            }
        }
    }

    /**
     * Replace the content of an existing desktop entry file or create a new desktop entry file at the correct location
     */
    private fun updateDesktopEntry(item: LocalFeedItem) {
        val remoteItem = item.feedItem
        val command = remoteItem.`package`.command
        if (command.isEmpty()) return

        // The entry file's path comes from storeItemHelperPath. The file named ostr[8] inside the
        // install directory is removed so that only this location holds an entry.
        val itemHelper = storeItemHelperPath(item)
        val oldPath = File(item.installDir, ostr[8])
        if (oldPath.exists()) oldPath.delete()
        val destIconFile = writeIconIfNecessary(remoteItem, item.channel.channelDirectory)

        val executableFile = getPathUnderRootDirectory(File(item.installDir), command)
        // A stored custom name wins. Otherwise the full name is used, with the quality name
        // appended after a space unless the channel id equals ostr[3].
        val customName = getCustomName(item).ifEmpty {
            item.feedItem.presentableFullName + if (item.channelId != ostr[3]) {
                " " + remoteItem.quality.name
            } else  ""
        }
        val intelliJPlatform = remoteItem.intelliJPlatform
        // Items without platform data use ostr[26], and platform items with a null window class
        // use ostr[13]. The same value is written under ostr[5] and used for the conflict check.
        val startUpWMClass = if (intelliJPlatform == null) ostr[26] else intelliJPlatform.startupWMClass ?: ostr[13]
        checkConflictingDesktopFiles(itemHelper, startUpWMClass)

        // mutableMapOf keeps insertion order, and writeDesktopFile writes keys in the map's order.
        // This order is therefore the line order of a newly written file.
        val data = mutableMapOf(
            ostr[9] to customName,
            ostr[22] to destIconFile.absolutePath,
            ostr[5]  to startUpWMClass,
            ostr[17] to remoteItem.presentableDescription,
            ostr[10] to "${executableFile.absolutePath}${ostr[18]}",
            ostr[15] to ostr[23],
            ostr[20] to ostr[4],
            ostr[14] to ostr[6],
            ostr[11] to ostr[24]
        )

        // Package-supplied postfixes are added last, so a postfix with an existing key replaces
        // that value in place.
        remoteItem.`package`.osLinksPostfixes?.run {
            data.putAll(asSequence().map { (key, value) ->
                key to value.asString()
            })
        }
        writeDesktopFile(itemHelper, data)
    }

    /**
     * As with ConflictStrings, the table is built once, when the object is first accessed.
     */
    private object CompanionStrings {
        val strings = decodeStrings(
            20,
            "", 4, 20,
            "", 15, 82,
            0x35, intArrayOf(116, 124, 98, 46, 75, 71, 53)
        )
    }

    companion object {
        private val ostr = decodeStrings(
            28,
            "", 4, 30,
            "", 13, 4,
            0x47, intArrayOf(60, 51, 89, 99, 57, 15, 71)
        )

        fun writeIconIfNecessary(feedItem: RemoteFeedItem, directory: File): File {
            val strings = CompanionStrings.strings
            // When the icon URL does not parse, an empty file is written so that callers still
            // receive an existing file to reference.
            val url = DataUrl.fromString(feedItem.iconUrl)
            if (url == null) {
                Logger.warn(strings[2] + feedItem)
                return File(directory, strings[7]).apply { writeBytes(ByteArray(0)) }
            }
            // Only two media types get a known extension; any other type gives a file name with no
            // extension.
            val extension = when (url.mediaType) {
                strings[5] -> strings[15]
                strings[17] -> strings[0]
                else -> ""
            }
            val iconFile = File(directory, strings[19] + extension)
            val currentData = iconFile.takeIf { it.exists() }?.readBytes()
            val newData = url.rawData()
            // Rewrite the icon only when its content changed
            if (currentData == null || !currentData.contentEquals(newData)) {
                iconFile.writeBytes(newData)
            }
            return iconFile
        }

        fun writeDesktopFile(
            path: String,
            updatedDotDesktop: Map<String, String>,
            customizableFields: Map<String, String> = emptyMap()
        ) {
            val file = File(path)
            var changed = !file.exists()
            // Keys found only in the existing file are collected here and written after the
            // updated keys. For example, with existing {A:1, B:2} and updated {A:1, C:3}, the file
            // is rewritten because C is new, in the order A, C, B.
            val preserved = LinkedHashMap<String, String>()
            val updated = updatedDotDesktop.toMutableMap()
            val customizable = customizableFields.toMutableMap()
            if (file.exists()) {
                val existing = parseDesktopFile(file)
                for (key in existing.keys) {
                    val value = existing[key]
                    // A key without a value forces a rewrite, which drops that key.
                    if (value == null) {
                        changed = true
                        continue
                    }
                    if (updated.containsKey(key)) {
                        changed = changed || value != updated[key]
                        continue
                    }
                    // Entries already present in the file are kept and take precedence over customizable ones
                    customizable.remove(key)
                    preserved += key to value
                }
                // If no existing value differs, the file is still rewritten when it lacks any of
                // the requested keys.
                if (!changed) {
                    changed = updatedDotDesktop.keys.any { !existing.keys.contains(it) }
                }
            }
            // A customizable field still absent from the file forces a write even when nothing
            // else changed.
            if (!changed && customizable.isEmpty()) return

            var content = CompanionStrings.strings[18]
            updated.putAll(preserved)
            updated.putAll(customizable)
            for (key in updated.keys) {
                content = content + "\n" + key + "" + updated[key]
            }
            file.writeText(content)
            // Readable by everyone, but writable and executable only by the owner.
            file.setReadable(true, false)
            file.setWritable(true, true)
            file.setExecutable(true, true)
            // Runs after every actual write, so unchanged files do not trigger the external tools.
            updateIconCache()
        }

        fun updateIconCache() {
            val strings = CompanionStrings.strings
            val iconCacheUpdater = StandardPaths.findExecutable(strings[3])
            if (iconCacheUpdater != null) {
                // Started without waiting, so the cache may still be stale when this method
                // returns.
                Processes.forkProcessNoWait(iconCacheUpdater, listOf(strings[16]))
            } else {
                Logger.debug(strings[1])
            }
            val applicationsDirUpdater = StandardPaths.findExecutable(strings[10])
            if (applicationsDirUpdater != null) {
                Processes.forkProcessNoWait(
                    applicationsDirUpdater,
                    listOf(StandardPaths.applicationsLocationFile.absolutePath)
                )
                // The return only skips the debug message below; both tools are looked up on every
                // call.
                return
            }
            Logger.debug(strings[12])
        }

        val iconFilename: String get() {
            return File(StandardPaths.appLocalDataLocation).div(CompanionStrings.strings[13]).absolutePath
        }
    }
}

/**
 * Rebuilds a string table stored as two segments of entries. The first entry of a segment has the given
 * length, each following entry is preceded by a char holding its length. Every char is XOR-ed with the
 * segment key and a position-dependent mask; single-char entries are XOR-ed with [singleCharMask] first.
 */
private fun decodeStrings(
    size: Int,
    firstSegment: String, firstLength: Int, firstKey: Int,
    secondSegment: String, secondLength: Int, secondKey: Int,
    singleCharMask: Int,
    mask: IntArray
): Array<String> {
    // Slots stay null if the segments yield fewer than size entries, and more entries than size
    // throw on indexing. The final cast assumes an exact match.
    val table = arrayOfNulls<String>(size)
    var index = 0
    val segments = listOf(
        Triple(firstSegment, firstLength, firstKey),
        Triple(secondSegment, secondLength, secondKey)
    )
    for ((segment, initialLength, key) in segments) {
        var length = initialLength
        var position = 0
        while (true) {
            val chars = segment.substring(position, position + length).toCharArray()
            // A one-char entry is masked with singleCharMask first, then goes through the same
            // per-char masking as longer entries.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            }
            for (i in chars.indices) {
                // The mask repeats every 7 chars, and the segment key is combined into every
                // position.
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            table[index++] = String(chars).intern()
            position += length
            if (position >= segment.length) break
            // The char right after an entry gives the next entry's length and is skipped, not
            // decoded.
            length = segment[position].code
            position++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}
