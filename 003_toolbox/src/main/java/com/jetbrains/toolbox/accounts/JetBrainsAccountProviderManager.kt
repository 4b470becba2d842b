/*
 * Builds a JetBrains account provider for a given config, passing along shared services and an
 * OAuth client whose construction is wrapped in a CachedValue block. The block reads the OAuth
 * URLs on the IO dispatcher, then builds a JbaOAuth2Client with the config's client id and a new
 * SecurityCodeProvider. Any failure there is logged and rethrown, with message prefixes taken from
 * a three-entry table that a private object fills once in its initializer.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.CachedValue
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.oauth.client.JbaOAuth2Client
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.tinylog.kotlin.Logger

class JetBrainsAccountProviderManager(
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val settingsManager: SettingsManager,
    private val statisticsManager: StatisticsManager,
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val notifications: Notifications
) : AccountProviderManager<JetBrainsAccountProviderImpl, JetBrainsAccountConfig> {
    /**
     * Each call creates its own client block and provider. When the block runs is up to
     * CachedValue.
     */
    override fun createProvider(config: JetBrainsAccountConfig): JetBrainsAccountProviderImpl {
        val client = CachedValue {
            try {
                // The pair's first value becomes the token URL and the second the authorize URL.
                val (tokenCallbackUrl, authorizeBaseUrl) = withContext(Dispatchers.IO) { config.getOAuthUrls() }
                JbaOAuth2Client(
                    tokenUrl = tokenCallbackUrl,
                    clientId = config.getOAuthClientId(),
                    authUrl = authorizeBaseUrl,
                    securityCodeProvider = SecurityCodeProvider()
                )
            } catch (e: Throwable) {
                // Catching Throwable covers errors as well as exceptions. The rethrown Exception
                // carries entry 2 plus the original message, not the original as its cause.
                Logger.warn(e, ClientErrorMessages.messages[0] + e.message)
                throw Exception(ClientErrorMessages.messages[2] + e.message)
            }
        }
        return JetBrainsAccountProviderImpl(
            settingsManager,
            downloadManager,
            statisticsManager,
            intellijPreferenceManager,
            client,
            keychain,
            osIntegrationManager,
            notifications
        )
    }
}

// Decodes the obfuscated message table used when creating the OAuth client fails.
private object ClientErrorMessages {
    val messages: Array<String>

    /**
     * Reads data as length-prefixed chunks. The first chunk is 30 characters, at 0..29. The
     * character at 30 gives the next chunk's length, and that chunk starts at 31.
     */
    init {
        val decoded = Array(3) { "" }
        var index = 0
        val data = ""
        val length = data.length
        var chunkLength = 0x1e
        var position = -1
        while (true) {
            position++
            decoded[index++] = decode(13, toChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= length) break
            chunkLength = data[position].code
        }
        messages = decoded
    }

    /**
     * Only a one-character array is changed, by XOR with 0x2f. Longer input passes through as is.
     */
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2f).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key xor a mask chosen by index mod 7. For key 13 at index 8,
     * the mask is 11, so the XOR value is 6.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 91
                1 -> 11
                2 -> 37
                3 -> 116
                4 -> 5
                5 -> 61
                else -> 47
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
