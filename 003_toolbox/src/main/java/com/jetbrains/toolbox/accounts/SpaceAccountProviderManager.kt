/*
 * Builds Space account providers, each paired with an OAuth2 client whose redirect, authorization
 * and token strings come from a private table decoded once when ClientStrings is first accessed.
 * createProvider does not build the client directly: it builds it inside a CachedValue lambda and
 * hands that holder to SpaceAccountProviderImpl along with the injected services. The lambda
 * appends table entries to config.instanceUrl to form the auth and token URLs.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SpaceOAuth2Client
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceConfig

class SpaceAccountProviderManager(
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
) : AccountProviderManager<SpaceAccountProviderImpl, SpaceInstanceConfig> {

    override fun createProvider(config: SpaceInstanceConfig): SpaceAccountProviderImpl {
        // Each call creates its own CachedValue and lambda, so providers made for different
        // configs never share a client object.
        val clIdProvider = CachedValue {
            SpaceOAuth2Client(
                // The redirect URI is stored in several encoded parts and joined here (the client keeps its own id).
                redirectUri = sequenceOf(
                    ClientStrings.strings[3],
                    ClientStrings.strings[0],
                    ClientStrings.strings[6],
                    ClientStrings.strings[2]
                ).joinToString(""),
                authUrl = config.instanceUrl + ClientStrings.strings[5],
                securityCodeProvider = SecurityCodeProvider(),
                tokenUrl = config.instanceUrl + ClientStrings.strings[1]
            )
        }
        return SpaceAccountProviderImpl(downloadManager, config, clIdProvider, keychain, osIntegrationManager)
    }

    private object ClientStrings {
        val strings: Array<String> =
            run {
                // Two passes share the seven slots: the first writes from index 0 and returns the
                // next free index, which becomes the second pass's start. The unchecked cast drops
                // nullability on the assumption that every slot was written.
                val array = arrayOfNulls<String>(7)
                val index = decodeInto(array, 0, "", 7, 79)
                decodeInto(array, index, "", 12, 18)
                @Suppress("UNCHECKED_CAST")
                (array as Array<String>)
            }

        /**
         * Decodes the chunks of [data] into [array] starting at [start] and returns the next free index.
         * The first chunk is [firstLength] chars long; every later chunk is preceded by a char holding its length.
         */
        private fun decodeInto(array: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                // The loop stops only once pos reaches or passes data.length after a chunk. A
                // length char that points past the end makes substring throw instead.
                array[index++] = decode(key, data.substring(pos, pos + length))
                pos += length
                if (pos >= data.length) {
                    break
                }
                length = data[pos].code
                pos++
            }
            return index
        }

        /**
         * Each char is XORed with key xor a mask picked by its position mod 7, so the same call
         * applied twice returns the input. For example, position 9 with key 79 uses mask 122, and
         * the char is XORed with 79 xor 122 = 53.
         */
        private fun decode(key: Int, chunk: String): String {
            val chars: CharArray = chunk.toCharArray()
            // A one-char chunk gets an extra XOR with 0x67 first. With key 79, its only char is
            // then also XORed with 79 xor 40 = 103 in the loop.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            var i2 = 0
            while (i2 < chars.size) {
                val i7 = when (i2 % 7) {
                    0 -> 40
                    1 -> 56
                    2 -> 122
                    3 -> 103
                    4 -> 2
                    5 -> 102
                    else -> 103
                }
                chars[i2] = (chars[i2].code xor (key xor i7)).toChar()
                i2++
            }
            // intern returns the pooled canonical instance, so equal decoded strings share one
            // object.
            return String(chars).intern()
        }
    }

}
