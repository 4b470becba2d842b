/*
 * Works out OAuth endpoints, the client ID and the base URL for the account service, using strings
 * from a private table decoded when the class is first used. getOAuthUrls picks a config URL
 * (snapshot builds may override it from internal settings) and downloads it in a fresh session
 * under a hidden progress. It then hands the bytes to getOAuthUrlFromConfig, which parses XML and
 * returns the text of two elements. If the download fails or throws, it returns one of two
 * hard-coded pairs, each built from a base string plus two suffixes. getOAuthClientId and
 * getJbaBaseUrl follow the same rule: a non-empty snapshot setting wins, and otherwise a table
 * default is used.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.errorResult

import java.io.ByteArrayInputStream

import javax.xml.parsers.DocumentBuilderFactory

import org.tinylog.kotlin.Logger

/**
 * Handles JetBrains Account configuration including OAuth URL resolution
 */
class JetBrainsAccountConfig(
    private val progressManager: ProgressManager,
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
) {
  suspend fun getOAuthUrls(): Pair<String, String> {
    val jbaConfigUrl = run {
      // Only snapshot builds read settings, and only a non-empty config_url replaces the default.
      // Release builds always use the table entry.
      if (Build.isSNAPSHOT) {
        val accountSettings = settingsManager.settings.value
          .internal.jetbrains_account
        val configUrl = accountSettings?.config_url
        if (!configUrl.isNullOrEmpty()) {
          Logger.warn(STRINGS[11] + configUrl)
          configUrl
        } else STRINGS[5]
      } else STRINGS[21]
    }
    val session = downloadManager.createSession()
    val progress = progressManager.createProgress(
      message = STRINGS[6],
      type = ActionProgress.ProgressType.HIDDEN
    )
    // The outer finally closes the progress on every path, including early returns and the catch
    // branch.
    try {
      try {
        val (result, data) = session.getAsync(jbaConfigUrl, null, 10240L, progress)
        if (result is DownloadResult.Downloaded) {
          // Parsing runs inside the inner try, so a parse failure also falls through to the catch
          // fallback.
          return getOAuthUrlFromConfig(data)
        } else {
          Logger.warn(STRINGS[14] + jbaConfigUrl + STRINGS[18] + result)
          // A download that returns but is not Downloaded gets a different fallback pair than a
          // thrown error does.
          return STRINGS[20].let { base -> base + STRINGS[16] to base + STRINGS[8] }
        }
      } catch (e: Throwable) {
        Logger.warn(STRINGS[3] + e.message)
        return STRINGS[12].let { base -> base + STRINGS[9] to base + STRINGS[7] }
      }
    } finally {
      progress.close()
    }
  }

  /**
   * Get OAuth client ID, either from dev settings or default
   */
  fun getOAuthClientId(): String {
    return if (Build.isSNAPSHOT) {
      val accountSettings = settingsManager.settings.value
        .internal.jetbrains_account
      val clientId = accountSettings?.oauth2_client_id
      // An empty override counts as absent, so a blank setting cannot clear the client ID.
      if (!clientId.isNullOrEmpty()) {
        clientId
      } else {
        STRINGS[0]
      }
    } else {
      STRINGS[0]
    }
  }

  fun getJbaBaseUrl(): String {
    return if(Build.isSNAPSHOT) {
        val accountSettings = settingsManager.settings.value
        .internal.jetbrains_account
      val baseUrl = accountSettings?.base_url
      if (!baseUrl.isNullOrEmpty()) {
        baseUrl
      } else {
        STRINGS[17]
      }
    } else {
      STRINGS[17]
    }
  }

  /**
   * Parse JBA config XML and extract required endpoints
   */
  fun getOAuthUrlFromConfig(data: ByteArray): Pair<String, String> {
    // Parses with entity and DTD loading turned off, then takes the text of the first element
    // matching each of two tag names.
    val factory = DocumentBuilderFactory.newInstance()
    // The document comes from the network: never resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    factory.isXIncludeAware = false
    factory.isExpandEntityReferences = false
    val builder = factory.newDocumentBuilder()
    try {
      ByteArrayInputStream(data).use { inputStream ->
        val document = builder.parse(inputStream)
        // If a tag is missing, item(0) gives null and reading textContent throws, which the catch
        // below handles.
        val firstUrl = document.getElementsByTagName(STRINGS[13]).item(0).textContent
        val secondUrl = document.getElementsByTagName(STRINGS[1]).item(0).textContent

        if (firstUrl != null && secondUrl != null) {
          return firstUrl to secondUrl
        }
      }
    } catch (e: Throwable) {
      errorResult(STRINGS[4] + e.message, e)
    }
    // Reached only when parsing succeeded but a URL was null. The function ends here without a
    // pair, so errorResult cannot return normally.
    errorResult(STRINGS[23])
  }

  /**
   * Uses the same decoding scheme as the other constants object, but with its own keys, masks and
   * a 24-slot table.
   */
  private companion object {
    // Encoded string table, decoded once when the class is initialised
    private val STRINGS: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(24)
      // The first segment starts at slot 0, and its returned slot index is where the second
      // segment begins.
      decodeSegment("", 0x0f, 25, table, decodeSegment("", 7, 81, table, 0))
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    /**
     * Decodes a run of length-prefixed entries from [encoded] into [table], starting at [start].
     * Returns the next free slot.
     */
    private fun decodeSegment(encoded: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var slot = start
      var length = firstLength
      var pos = -1
      do {
        pos++
        table[slot++] = decodeEntry(key, encoded.substring(pos, pos + length))
        pos += length
        if (pos < encoded.length) {
          length = encoded[pos].code
        }
      } while (pos < encoded.length)
      return slot
    }

    private fun decodeEntry(key: Int, entry: String): String {
      val chars = entry.toCharArray()
      if (chars.size < 2) {
        // Single-character entries get one extra XOR before the position masks are applied.
        chars[0] = (chars[0].code xor 0x42).toChar()
      }
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 91
          1 -> 22
          2 -> 98
          3 -> 9
          4 -> 2
          5 -> 78
          else -> 66
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // intern returns the pooled canonical instance, so equal strings decoded later share one
      // object.
      return String(chars).intern()
    }
  }

}
