/*
 * Narrows downloaded application feeds to the builds the enterprise server allows. When no
 * enterprise config is loaded, the input comes back untouched. Otherwise getFilter authenticates
 * and fetches a FeedFilter, whose tools are grouped by appType and matched against each feed item.
 * The request URL suffix and authorization prefix come from a string table built once in the
 * companion object.
 */
package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.ApplicationFeedDownloaderResult
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getToken
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.FeedFilter

internal class FeedFilterManagerImpl(
    private val downloadManager: DownloadManager,
    private val accountManager: com.jetbrains.toolbox.accounts.AccountManager,
    private val enterpriseManager: EnterpriseConfigManager,
) : FeedFilterManager {

    /**
     * The response cap below is 5L * 1048576 = 5242880 bytes.
     */
    private val megabyte = 1024 * 1024

    override suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult {
        if (enterpriseManager.solidConfig.value == null) {
            return updateFeeds
        }
        
        // Maps each application type to the set of builds permitted for it; duplicate tool entries
        // collapse in the set.
        val allowedBuilds = mutableMapOf<String, MutableSet<String>>()
        val filter = getFilter()

        //create map for filtering
        for (tool in filter.tools) {
            allowedBuilds.getOrPut(tool.appType, { mutableSetOf<String>() }).add(tool.build)
        }

        //filter updates
        val allowedItems = updateFeeds.feedItems.filter { feed -> allowedBuilds[feed.applicationType]?.contains(feed.build) == true }

        //return filtered
        return updateFeeds.copy(allowedItems)
    }

    private suspend fun getFilter(): FeedFilter {
        val session = downloadManager.createSession()
        val auth = Authenticator.enterprise.getToken(session, accountManager)
        // This is returned on failure, and its empty tool list makes filter keep no items.
        val default = FeedFilter(emptyList())

        val (resp, body) = session.getAsync(
            url = "${enterpriseManager.solidConfig.value?.tbeServerUrl ?: default}${decodedStrings[1]}",
            lastModified = null,
            maxsize = 5L * megabyte,
            progress = null,
            authorization = "${decodedStrings[5]}${auth?.accessToken}"
        )
        // Failed, NotConnected or zero-byte results yield the default instead of an exception;
        // malformed JSON still propagates from decodeFromString.
        if (resp is DownloadResult.Failed || resp is DownloadResult.NotConnected || body.isEmpty()) {
            return default
        }

        return jsonx.decodeFromString(FeedFilter.serializer(), body.decodeToString())
    }

    private companion object {
        // string table, decoded once from two length-prefixed blocks
        private val decodedStrings: Array<String?> = decodeStrings()

        /**
         * Walks length-prefixed chunks, where each later chunk's length is the char code just
         * before it. Each chunk goes through prepare and decode with the block's key and fills the
         * next slot. When pos passes the end of the first block, the loop switches once to the
         * second block with key 94, then returns.
         */
        private fun decodeStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(7)
            var count = 0
            var data = ""
            var length = ""
                .length
            var chunkLength = '/'.code
            var pos = -1
            var key = 120
            var lastBlock = false
            while (true) {
                pos++
                strings[count++] = decode(key, prepare(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (lastBlock) {
                    return strings
                }
                lastBlock = true
                data = ""
                length = ""
                    .length
                chunkLength = '\u0007'.code
                pos = -1
                key = 94
            }
        }

        /**
         * A chunk of one char gets an extra XOR with 0x6b; longer chunks pass through unchanged.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask chosen by index mod 7, so masks repeat every
         * seven chars; for example, index 8 uses 91 because 8 % 7 = 1.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 57
                    1 -> 91
                    2 -> 21
                    3 -> 29
                    4 -> 37
                    5 -> 74
                    else -> 107
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
