/*
 * Adds proxy credentials to OkHttp requests when a proxy answers with an authentication challenge.
 * OkHttp calls authenticate after a challenged response. If a challenge uses the expected scheme,
 * the request is rebuilt with a Basic proxy header built from the username in settings and the
 * stored password. Otherwise the settings manager is told that credentials are needed for the
 * proxy host and port, and null is returned so no retry happens. Every literal comes from the
 * strings table, which is built once when the companion loads.
 */
package com.jetbrains.toolbox

import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

internal class ProxyAuthenticator(private val settings: SettingsManager) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {

        // Scheme names are compared case-insensitively, and a single matching challenge among
        // several is enough.
        if (response.challenges().any { it.scheme.equals(strings[1], ignoreCase = true) }) {
            return addProxyAuthorizationHeader(response.request)
        } else {
            // If the route, its proxy or an address of socket type is missing, host and port stay
            // null and show up as "null" in the key passed on below.
            val addr = (route?.proxy?.address() as? InetSocketAddress)
            val proxyHost = addr?.hostName
            val proxyPort = addr?.port
            // runBlocking holds the OkHttp calling thread until the settings update ends, and the
            // cast throws if settings is some other SettingsManager implementation.
            runBlocking {
                (settings as SettingsManagerImpl).proxyCredentialsRequired("$proxyHost" + "" + "$proxyPort")
            }
            // Returning null makes OkHttp stop retrying and hand the challenged response to the
            // caller.
            return null
        }
    }

    /**
     * An empty username yields null, which ends the retry instead of sending blank credentials;
     * header() replaces any earlier value, so repeated retries do not stack headers.
     */
    private fun addProxyAuthorizationHeader(request: Request): Request? {
        val username = settings.settings.value.proxy.auth.username
        if (username.isEmpty()) {
            return null
        }

        return request.newBuilder()
            .header(strings[3], Credentials.basic(username, settings.proxyPassword))
            .build()
    }

    companion object {
        // Encoded strings are stored in two blobs as length-prefixed chunks
        private val strings: Array<String> = run {
            // Each chunk is read after one skipped character, and the character right after a
            // chunk holds the next chunk's length; when a blob runs out, the second blob is read
            // with its own start length and key, so the total chunk count must equal the array
            // size.
            val result = Array(4) { "" }
            var count = 0
            var blob = ""
            var length = blob.length
            var chunkLength = 8
            var position = -1
            var key = 45
            var lastBlob = false
            while (true) {
                position++
                result[count++] = decode(key, prepare(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = blob[position].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                length = blob.length
                chunkLength = 8
                position = -1
                key = 64
                lastBlob = true
            }
            result
        }

        /**
         * Chunks shorter than two characters get one extra XOR on their first character; longer
         * chunks pass through unchanged.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x72).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask that repeats every 7 positions; for example,
         * index 8 uses mask 124, and with key 45 that gives 45 xor 124 = 81.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 124
                    2 -> 56
                    3 -> 86
                    4 -> 5
                    5 -> 61
                    else -> 114
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
