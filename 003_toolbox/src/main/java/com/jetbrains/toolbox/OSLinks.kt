/*
 * Keeps OS links in step with application install, change, removal and refresh events. Subclasses
 * supply the event handlers and the way a helper path is computed from an item and a base name.
 * The helper path computed at store time is written to a holder file in the item's install
 * directory, so a later event can read back the exact path used before even if names or settings
 * changed since. Reading the holder also deletes it. Custom names come from the channel settings
 * manager passed in at construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import java.io.File

abstract class OSLinks(protected val channelSettings: ChannelSettingsManagerBase) : ApplicationHandler() {

    abstract suspend override fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress)

    abstract suspend override fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem)

    abstract suspend override fun onApplicationRemoved(item: LocalFeedItem)

    abstract suspend override fun onApplicationUninstalled(item: LocalFeedItem)

    abstract suspend override fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?)

    /**
     * Computes the helper path from the current link name and overwrites the holder file with it.
     * It pairs with retrieveItemHelperPath, which consumes that record.
     */
    protected fun storeItemHelperPath(item: LocalFeedItem): String {
        val helperPath = getItemHelperPathImpl(item, getItemLinkName(item))
        getItemHelperPathHolder(File(item.installDir)).writeText(helperPath)
        return helperPath
    }

    protected fun retrieveItemHelperPath(item: LocalFeedItem): String {
        val holderFile = getItemHelperPathHolder(File(item.installDir))
        val helperPath: String
        // A holder of 1024 bytes or more is not read. The path is recomputed from the current name
        // instead, just as when no holder exists.
        if (holderFile.exists() && holderFile.length() < 1024L) {
            helperPath = holderFile.readText()
        } else {
            helperPath = getItemHelperPathImpl(item, getItemLinkName(item))
        }
        // The holder is deleted after use, so a second retrieve without a store in between
        // recomputes the path.
        holderFile.delete()
        return helperPath
    }

    protected open fun getItemLinkName(item: LocalFeedItem): String {
        return item.feedItem.presentableFullName
    }

    protected fun getCustomName(item: LocalFeedItem): String {
        val channelSettings = channelSettings.loadChannelSettings(item)
        // Missing settings and a null custom name both give an empty string, which callers treat
        // as no custom name.
        return if (channelSettings == null) "" else channelSettings.customName ?: ""
    }

    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        val applicationDir = baseImageFeedItem.applicationDir
        // File.delete returns false for a missing holder rather than throwing, so no existence
        // check is needed here, unlike for the feed item file.
        getItemHelperPathHolder(applicationDir).delete()
        val feedItemFile = LocalFeedItem.getFeedItemFile(applicationDir)
        if (feedItemFile.exists()) {
            feedItemFile.delete()
        }
    }

    protected abstract fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String

    private fun getItemHelperPathHolder(dir: File): File {
        return File(dir, strings[3])
    }

    open fun cleanupOsLinks() {}

    companion object {
        /**
         * Filled once when the companion initializes. The holder file name and SYMLINK_FILENAME
         * are read from it by index.
         */
        private val strings: Array<String> = unpackStrings()

        @JvmField
        val SYMLINK_FILENAME: String = strings[5]

        private fun unpackStrings(): Array<String> {
            val table = arrayOfNulls<String>(6)
            // The second call starts at the index the first one returns, so both blobs fill the
            // six-slot table in order.
            val next = unpack(table, 0, "", 4, 49)
            unpack(table, next, "", 17, 120)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Splits a packed blob into length-prefixed chunks and decrypts each chunk into the table.
        private fun unpack(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
            var index = start
            var position = 0
            var length = firstLength
            while (true) {
                table[index++] = decrypt(key, charsOf(blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) return index
                // After each chunk, the code of the next char gives the length of the following
                // chunk. The loop stops once position reaches the end of the blob.
                length = blob[position].code
                position++
            }
        }

        private fun charsOf(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra xor with 0x2c before the shared decrypt step.
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period seven over the char index and is xored with the key.
                // Equal chars at different positions therefore come out differently.
                val mask = when (i % 7) {
                    0 -> 30
                    1 -> 56
                    2 -> 16
                    3 -> 90
                    4 -> 33
                    5 -> 49
                    else -> 44
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
