/*
 * Rewrites feed and package download URLs to point at an enterprise server. This happens only when
 * the machine has an enterprise config, the enterprise primary account is logged in, and the host
 * does not end with an excluded suffix. Both updateIfNeeded overloads read the same three current
 * values and call shouldNotBeUpdated. They then build a URL from the server URL, a table prefix,
 * the original host, the path segments and the query string. The companion holds the shared
 * flowGuard, which the RemoteFeedItem overload sets and which FeedLocationProvider.feeds and
 * queryParamsString read to stop their loops early.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthState
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import unnamed.enterprise

class LinkUpdater(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val accountManager: AccountManager
) {
    /**
     * A host ending with any one of these suffixes keeps its original URL.
     */
    private val excludedUrls = listOf(
        STRINGS[0],
        STRINGS[6],
        STRINGS[7]
    )

    fun updateIfNeeded(location: FeedLocation): FeedLocation {
        // OkHttp's toHttpUrl throws IllegalArgumentException for text that is not an http or https
        // URL, so a malformed feed URL fails here.
        val originalURL = location.url.toHttpUrl()
        val config = enterpriseConfigManager.solidConfig.value
        val account = accountManager.enterprise?.primaryAccount?.value
        val authState = accountManager.enterprise?.authState?.value
        if (shouldNotBeUpdated(
                config,
                account,
                authState,
                originalURL
            )
        ) return location

        // config!! cannot throw here, because shouldNotBeUpdated already returned true for a null
        // config. The result is a new FeedLocation that sets only the URL and the enterprise
        // authenticator.
        return FeedLocation(
            getEnterpriseDownloadUrl(
                originalURL = originalURL,
                base = STRINGS[1],
                config = config!!
            ), authenticator = Authenticator.enterprise
        )
    }
    /**
     * The check is the same as in the feed overload, but copy keeps every field of the item except
     * the package URL and auth, and a different table prefix is used.
     */
    fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem {
        val originalURL = item.`package`.url.toHttpUrl()
        val config = enterpriseConfigManager.solidConfig.value
        val account = accountManager.enterprise?.primaryAccount?.value
        val authState = accountManager.enterprise?.authState?.value

        if (shouldNotBeUpdated(
                config,
                account,
                authState,
                originalURL
            )
        ) return item

        val updated = item.copy(
            `package` = item
                .`package`
                .copy(
                    url = getEnterpriseDownloadUrl(
                        originalURL = originalURL,
                        base = STRINGS[5],
                        config = config!!
                    ),
                    auth = Authenticator.enterprise
                )
        )
        // The guard is created only on this path, after a successful rewrite, and nothing in this
        // class clears it. Shown readers test only whether it is null.
        if (ApplicationManagerImpl.getFlowFlag()) {
            flowGuard = IntArray(5)
        }
        return updated
    }

    private fun shouldNotBeUpdated(
        config: TbeMachineConfig?,
        account: Account?,
        authState: AuthState?,
        originalURL: HttpUrl
    ) : Boolean {
        // If the account, the logged-in state or the config is missing, the URL is not rewritten.
        if (account == null || authState != AuthState.LOGGED_IN || config == null) return true
        // The URL is rewritten only when the host matches none of the excluded suffixes.
        if (excludedUrls.none { originalURL.host.endsWith(it) }) return false
        return true
    }

    private fun getEnterpriseDownloadUrl(
        originalURL: HttpUrl,
        base: String,
        config: TbeMachineConfig
    ) : String {
        // Path segments are joined in their original order, and the query part is added only when
        // queryParamsString returns non-null.
        val originalSegmentsUrl = originalURL.pathSegments.joinToString("")
        val baseUrl = config.tbeServerUrl + "" + base + "" + originalURL.host + "" + originalSegmentsUrl
        return queryParamsString(originalURL)?.let {
            baseUrl + "" + it
        } ?: baseUrl
    }

    private fun queryParamsString(originalURL: HttpUrl): String? {
        // once the flow guard is set, each loop stops after its first element
        val guard = flowGuard
        val queryParamsForKeys = LinkedHashMap<String, List<String?>>()
        // ifEmpty returns null from the whole function, so a URL without query parameters gets no
        // query suffix.
        for (key in originalURL.queryParameterNames.ifEmpty { return null }) {
            // LinkedHashMap keeps the keys in the order they appear in the URL.
            queryParamsForKeys[key] = originalURL.queryParameterValues(key)
            if (guard != null) break
        }
        val queryParams = ArrayList<String>(queryParamsForKeys.size)
        for ((key, values) in queryParamsForKeys) {
            val queryValues = ArrayList<String>()
            for (value in values) {
                // OkHttp gives a null value for a parameter written without an equals sign, so a
                // key whose values are all null is written as the bare key.
                if (value != null) queryValues.add(value)
                if (guard != null) break
            }
            queryParams.add(if (queryValues.isEmpty()) key else key + "" + values.joinToString(""))
            if (guard != null) break
        }
        return "" + queryParams.joinToString(separator = "")
    }

    companion object {
        @JvmStatic
        var flowGuard: IntArray? = null

        private val STRINGS: Array<String> = unpackStrings()

        // Decodes the packed string table
        private fun unpackStrings(): Array<String> {
            // There are nine slots, filled by two packed runs one after the other.
            val strings = Array(9) { "" }
            val count = unpackChunks("", 23, 65, strings, 0)
            unpackChunks("", 32, 126, strings, count)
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
         * Only single-character chunks get the extra fixed XOR.
         */
        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask on a seven-position cycle, and
         * the result is interned.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 13
                    1 -> 29
                    2 -> 120
                    3 -> 124
                    4 -> 19
                    5 -> 14
                    else -> 60
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
