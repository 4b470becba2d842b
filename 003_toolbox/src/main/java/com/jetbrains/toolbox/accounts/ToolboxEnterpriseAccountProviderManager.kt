/*
 * Builds Toolbox Enterprise account providers that authenticate through an OAuth2 client. The
 * client's authorization URL is the configured server URL followed by an entry from a private
 * table, decoded once when ClientStrings is first accessed. createProvider builds the client
 * inside a CachedValue lambda and passes that holder, with the keychain, download, OS integration
 * and notification services, to the provider implementation.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.client.ToolboxEnterpriseOAuth2Client
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccountProviderImpl

/**
 * Creates Toolbox Enterprise Account providers.
 */
class ToolboxEnterpriseAccountProviderManager(
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val notifications: Notifications,
    private val uiGlobalState: UIGlobalState,
) : AccountProviderManager<ToolboxEnterpriseAccountProvider, TbeMachineConfig> {

    /**
     * The override returns the concrete ToolboxEnterpriseAccountProviderImpl, narrower than the
     * interface's type parameter, which Kotlin permits for overrides.
     */
    override fun createProvider(
        config: TbeMachineConfig,
    ): ToolboxEnterpriseAccountProviderImpl {
        // The lambda reads config.tbeServerUrl when it runs, and each call gets its own holder, so
        // providers never share a client.
        val clIdProvider = CachedValue {
            ToolboxEnterpriseOAuth2Client(
                securityCodeProvider = SecurityCodeProvider(),
                authURL = config.tbeServerUrl + ClientStrings.strings[0]
            )
        }

        return ToolboxEnterpriseAccountProviderImpl(
            downloadManager = downloadManager,
            config = config,
            notifications = notifications,
            client = clIdProvider,
            keychain = keychain,
            osIntegrationManager = osIntegrationManager
        )
    }

    private object ClientStrings {
        val strings: Array<String> =
            run {
                // A single pass from index 0 fills the array and its returned index is ignored.
                // The cast assumes both slots were written.
                val array = arrayOfNulls<String>(2)
                decodeInto(array, 0, "", 10, 123)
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
                // The loop ends only when pos reaches or passes data.length after a chunk. A
                // length char pointing beyond the end makes substring throw.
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
         * Each char is XORed with key xor a position mask chosen by index mod 7, so decoding twice
         * gives the input back. For example, position 3 with key 123 uses mask 92, XORing the char
         * with 123 xor 92 = 39.
         */
        private fun decode(key: Int, chunk: String): String {
            val chars: CharArray = chunk.toCharArray()
            // A one-char chunk is first XORed with 0x74. With key 123, the loop then XORs it with
            // 123 xor 20 = 111.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            var i2 = 0
            while (i2 < chars.size) {
                val i7 = when (i2 % 7) {
                    0 -> 20
                    1 -> 66
                    2 -> 51
                    3 -> 92
                    4 -> 24
                    5 -> 16
                    else -> 116
                }
                chars[i2] = (chars[i2].code xor (key xor i7)).toChar()
                i2++
            }
            // Interning makes equal decoded strings share a single pooled instance.
            return String(chars).intern()
        }
    }

}
