/*
 * Builds the ordered list of feed locations to fetch. The list has a user- and build-specific
 * entry, a fixed entry, an entry used only on Apple silicon Macs and a last fixed entry, and each
 * gets a common table prefix. Each location goes through LinkUpdater.updateIfNeeded, and an
 * optional preview feed is appended. All text comes from a string table that the companion decodes
 * once when the class loads. LinkUpdater.flowGuard is read once before the loop, so a guard set
 * during this call does not affect it.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.manager.StorageManager
import unnamed.jba
import java.time.Instant

class FeedLocationProvider(
    private val userId: String,
    private val linkUpdater : LinkUpdater,
    private val accountManager: AccountManager,
    private val storageManager: StorageManager

) {
    fun feeds(): List<FeedLocation> {
        val guard = LinkUpdater.flowGuard
        val locations = ArrayList<FeedLocation>()
        // listOfNotNull drops the Mac-only null, so the loop sees four entries on Apple silicon
        // Macs and three elsewhere.
        for (feed in listOfNotNull(
            STRINGS[4] + userId + STRINGS[0] + Build.getVersion(),
            STRINGS[7],
            if (OS.isMacArm()) STRINGS[9] else null,
            STRINGS[5]
        )) {
            // updateIfNeeded returns the location unchanged unless LinkUpdater decides an
            // enterprise rewrite applies.
            locations.add(linkUpdater.updateIfNeeded(FeedLocation(STRINGS[13] + feed)))
            // once the flow guard is set, only the first feed is taken
            if (guard != null) {
                // The application flow flag is set to the opposite of the current flow marker
                // before the loop exits.
                ApplicationManagerImpl.setFlowFlag(!ApplicationManagerImpl.getFlowMarker())
                break
            }
        }
        // The preview feed is still appended when the guard ends the loop after one entry.
        return locations + previewFeed()
    }

    /**
     * A preview is added only when a JBA primary account exists and the stored skip time, in epoch
     * milliseconds, is strictly earlier than now. For example, a skip time of 1000 with now at
     * 2000 yields one entry, while equal values yield none.
     */
    private fun previewFeed() = if (accountManager.jba.primaryAccount.value != null && storageManager.storage.value.skipUpdatePreviewFeedUntil < Instant.now().toEpochMilli())
        listOf(FeedLocation(STRINGS[8], Authenticator.JBA, isPreview = true))
    else
        emptyList()

    /**
     * These are the feeds kept as resources, with the same Mac-only filtering, so the list has
     * three entries or two.
     */
    fun feedsFromResources() : List<String> {
        return listOfNotNull(
            STRINGS[2],
            if (OS.isMacArm()) STRINGS[3] else null,
            STRINGS[12]
        )
    }

    companion object {
        private val STRINGS: Array<String> = unpackStrings()

        // Decodes the packed string table
        private fun unpackStrings(): Array<String> {
            // There are 14 slots, and the second packed run starts at the index that the first run
            // returns.
            val strings = Array(14) { "" }
            val count = unpackChunks("", 15, 5, strings, 0)
            unpackChunks("", 30, 72, strings, count)
            return strings
        }

        // Every chunk after the first is preceded by a char holding its length
        private fun unpackChunks(packed: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                target[index++] = unmask(key, toChars(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) return index
                length = packed[position].code
                position++
            }
        }

        /**
         * Only a one-character chunk gets an extra XOR with a fixed value before unmasking, and
         * longer chunks pass through as they are.
         */
        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that cycles every seven
         * positions, so position 8 uses the same mask as position 1. The result is interned.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 104
                    1 -> 11
                    2 -> 99
                    3 -> 119
                    4 -> 114
                    5 -> 74
                    else -> 22
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
