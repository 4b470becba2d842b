/*
 * Turns a protocol URI that carries an enterprise machine configuration URL into a candidate
 * configuration, which subscribers receive through candidateUserConfig. handle refuses when an
 * admin-level configuration already exists, and otherwise passes the URL to readAndValidate. That
 * method downloads the configuration twice: first from the given URL with no certificate checks,
 * then from the server URL named inside it, trusting the platform certificates plus the
 * configuration's own trust store. The result is published only if both copies agree on server URL
 * and trust store, and every failure shows an error notification and yields null. All log and
 * message texts come from string tables that the companion object decodes once.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CertificateManager
import com.jetbrains.toolbox.CertificateManagerContext
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.Signal
import com.jetbrains.toolbox.Slot
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.parseQuery

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil

import org.tinylog.kotlin.Logger

import java.net.URI
import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * The class that is responsible for reading, parsing, and validation
 * of the machine configuration.
 */
class EnterpriseInvitationManagerImpl(
  private val settingsManager: SettingsManager,
  private val enterpriseConfig: EnterpriseConfigManagerImpl,
  private val notifications: Notifications
) :
  EnterpriseInvitationManager, ProtocolHandler {

  /**
   * Private emitting side of candidateUserConfig; only handle invokes it, once per fully validated
   * suggestion.
   */
  private val _candidateUserConfig: Signal<ToolboxEnterpriseMachineConfigSuggestion> = Signal()
  override val candidateUserConfig: Slot<ToolboxEnterpriseMachineConfigSuggestion>
    get() = _candidateUserConfig.slot

  /**
   * Matching needs both the host and a path prefix, so other URIs on the same host are left to
   * other handlers.
   */
  override fun canHandle(uri: URI): Boolean {
    return uri.host == STRINGS[10] && uri.path.startsWith(STRINGS[3])
  }

  /**
   * Reads the configuration URL from the query of the given URI and publishes the validated configuration.
   */
  override suspend fun handle(uri: URI) {
    // An admin-level configuration takes precedence, so the invitation is rejected before the
    // query is even parsed.
    if (enterpriseConfig.hasAdminLevelConfig) {
      val message = i18n.tr(STRINGS[22])
      notifications.showErrorMessage(message)
      return
    }

    val query = uri.parseQuery()
    // A URI without the configuration parameter is ignored silently, with no notification.
    val configURL = query[STRINGS[17]] ?: return
    // A null here means readAndValidate has already notified the user, so handle just stops.
    val suggestion = readAndValidate(configURL) ?: return
    Logger.info(STRINGS[12])
    _candidateUserConfig(suggestion)
  }

  /**
   * Builds a suggested machine configuration. <p>
   * It also triggers the notifications publication depending on the result of configuration
   * content validation.
   * @return machine configuration that has passed additional validation against the TBE server, or null
   */
  suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    val rawSuggestion = read(configURL) ?: return null
    // The second download depends on the server URL and trust store of the first, so the two reads
    // must run in this order.
    val validatedSuggestion = readWithCertificatesValidation(rawSuggestion) ?: return null

    // Only the server URL and trust store are compared; other fields may differ between the two
    // copies and the server's copy is the one returned.
    if (validatedSuggestion.config.tbeServerUrl != rawSuggestion.config.tbeServerUrl ||
      validatedSuggestion.config.httpsTrustStore != rawSuggestion.config.httpsTrustStore
    ) {
      Logger.info {
        MISMATCH_STRINGS[2] + rawSuggestion.config + MISMATCH_STRINGS[0] + validatedSuggestion.config +
          MISMATCH_STRINGS[1]
      }
      val message = i18n.tr(STRINGS[13])
      notifications.showErrorMessage(message)
      return null
    }

    return validatedSuggestion
  }


  /**
   * Tries to read the machine configuration from the given URL and produces the notification if
   * configuration is not available
   * @return not-validated machine configuration that will require further validation to be usable
   */
  private suspend fun read(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    Logger.info(STRINGS[0] + configURL)
    // Certificate manager used only for the first download; its context is built anew on every
    // currentContext call.
    val cmManager = object : CertificateManager {
      override fun currentContext(): CertificateManagerContext {
        // Accepts every certificate: the downloaded configuration is checked later against its own server
        val trustManager = object : X509TrustManager {
          override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // Do nothing
          }

          override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // Do nothing
          }

          override fun getAcceptedIssuers() = emptyArray<X509Certificate>()

          override fun toString() = TRUST_MANAGER_TEXT
        }

        // The key manager gets no key material, so no client certificate is offered; only the
        // trust manager changes the handshake.
        return CertificateManagerContext(SSLContext.getInstance(READ_CONTEXT_STRINGS[1]).let {
          it.init(arrayOf<KeyManager>(TlsUtil.newKeyManager(null, null)), arrayOf<TrustManager>(trustManager), SecureRandom())
          it.socketFactory
        }, trustManager)
      }
    }

    // URLs with this prefix are only accepted in SNAPSHOT builds
    if (configURL.startsWith(STRINGS[27]) && !Build.isSNAPSHOT) {
      // This rejection logs but shows no notification to the user.
      Logger.info(STRINGS[9])
      return null
    }

    // Caching is turned off so each invitation fetches a fresh copy; any result other than
    // Downloaded notifies and returns null from read itself, not just from the lambda.
    val configData = DownloadManagerImpl(settingsManager, cmManager).createSession()
      .getAsync(configURL, null, 1048576L, null, useCache = false)
      .let { (result, data) ->
        when(result) {
          is DownloadResult.Downloaded -> {
            Logger.debug(STRINGS[26] + configURL)
            data
          }

          else -> {
            Logger.warn(STRINGS[7] + configURL + STRINGS[36] + result)
            val message = i18n.tr(STRINGS[4])
            notifications.showErrorMessage(message)
            return null
          }
        }
      }

    // Any parse failure, including errors as well as exceptions, is caught, logged with its cause
    // and reported as a notification, so callers only ever see null.
    return try {
      TbeMachineConfigFactory.fromConfigData(configData).let {
        ToolboxEnterpriseMachineConfigSuggestion(it, configData)
      }
    } catch (t: Throwable) {
      Logger.error(STRINGS[21] + configURL + STRINGS[34] + t.message, t)
      val message = i18n.tr(STRINGS[28])
      notifications.showErrorMessage(message)
      null
    }
  }

  /**
   * Downloads the machine configuration from the TBE server named in the given suggestion,
   * trusting the platform certificates and the certificates of the suggestion.
   *
   * @return the configuration returned by the server, or null if it could not be read
   */
  private suspend fun readWithCertificatesValidation(
    suggestion: ToolboxEnterpriseMachineConfigSuggestion
  ): ToolboxEnterpriseMachineConfigSuggestion? {
    val config = suggestion.config
    Logger.info(STRINGS[14] + config)

    // Unlike the first read, this trust manager verifies the chain, and the certificates of the
    // unverified configuration extend the platform set rather than replace it.
    val cmManager = object : CertificateManager {
      override fun currentContext(): CertificateManagerContext {
        val trustManager = HandshakeCertificates.Builder().apply {
          addPlatformTrustedCertificates()
          // An empty trust store leaves only the platform certificates trusted.
          config.httpsTrustStore.forEach { certificate ->
            addTrustedCertificate(certificate)
          }
        }.build().trustManager

        return CertificateManagerContext(SSLContext.getInstance(VALIDATION_CONTEXT_STRINGS[0]).let {
          it.init(arrayOf<KeyManager>(TlsUtil.newKeyManager(null, null)), arrayOf<TrustManager>(trustManager), SecureRandom())
          it.socketFactory
        }, trustManager)
      }
    }

    // Trailing slashes are trimmed before the fixed suffix is appended, so a server URL ending in
    // one or more slashes still yields a single separator.
    val configData = DownloadManagerImpl(settingsManager, cmManager)
      .createSession()
      .getAsync(config.tbeServerUrl.trimEnd('/') + STRINGS[19], null, 1048576L, null, useCache = false)
      .let { (result, data) ->
        when (result) {
          is DownloadResult.Downloaded -> {
            Logger.debug(STRINGS[25] + config)
            data
          }

          else -> {
            Logger.error(STRINGS[23] + config.tbeServerUrl + STRINGS[8] + result)
            val message = i18n.tr(STRINGS[16], config.tbeServerUrl)
            notifications.showErrorMessage(message)
            return null
          }
        }
      }

    // The configuration parsed here comes from the server itself, and readAndValidate compares it
    // with the first copy.
    return try {
      TbeMachineConfigFactory.fromConfigData(configData).let {
        ToolboxEnterpriseMachineConfigSuggestion(it, configData)
      }
    } catch (t: Throwable) {
      Logger.error(STRINGS[29] + config.tbeServerUrl + STRINGS[34] + t.message, t)
      val message = i18n.tr(STRINGS[31])
      notifications.showErrorMessage(message)
      null
    }
  }

  private companion object {
    /**
     * Both readTable calls append to the same list, so indexes of the second table continue after
     * those of the first.
     */
    private val STRINGS: Array<String> = ArrayList<String>(37).also {
      readTable("", 58, 96, 0x36, ::mainMask, it)
      readTable("", 50, 109, 0x36, ::mainMask, it)
    }.toTypedArray()

    private val MISMATCH_STRINGS: Array<String> = ArrayList<String>(3).also {
      readTable("", 43, 19, 0x34, ::mismatchMask, it)
    }.toTypedArray()

    private val READ_CONTEXT_STRINGS: Array<String> = ArrayList<String>(2).also {
      readTable("", 24, 74, 0x1d, ::readContextMask, it)
    }.toTypedArray()

    private val VALIDATION_CONTEXT_STRINGS: Array<String> = ArrayList<String>(2).also {
      readTable("", 3, 77, 0x75, ::validationContextMask, it)
    }.toTypedArray()

    /**
     * Shown by toString of the trust manager in read, for example in logs.
     */
    private val TRUST_MANAGER_TEXT: String = decodeString(87, decodeChars("", 0x3f), ::trustManagerMask)

    /**
     * Splits an encoded blob into length-prefixed chunks (the first length is given) and decodes each chunk.
     */
    private fun readTable(
      blob: String,
      firstLength: Int,
      key: Int,
      firstXor: Int,
      mask: (Int) -> Int,
      out: MutableList<String>
    ) {
      // The first chunk length is passed in; each following length is read from the single
      // character right after the previous chunk, and that character is skipped.
      var length = firstLength
      var index = 0
      while (true) {
        out.add(decodeString(key, decodeChars(blob.substring(index, index + length), firstXor), mask))
        index += length
        // Decoding stops once the index reaches the blob end, so the last chunk has no length
        // character after it.
        if (index >= blob.length) {
          break
        }
        length = blob[index].code
        index++
      }
    }

    private fun decodeChars(text: String, firstXor: Int): CharArray {
      val chars = text.toCharArray()
      // Only a one-character chunk gets the extra firstXor step; longer chunks rely on
      // decodeString alone.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor firstXor).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray, mask: (Int) -> Int): String {
      for (index in chars.indices) {
        // Each character is XORed with key XOR mask of its position modulo 7, so the mask repeats
        // every seven characters; index 8, for instance, uses mask(1).
        chars[index] = (chars[index].code xor (key xor mask(index % 7))).toChar()
      }
      // Interning makes equal decoded texts share one String instance.
      return String(chars).intern()
    }

    /**
     * Positions 0 to 5 have their own values and position 6 takes the else branch; the other mask
     * functions below follow the same layout with different numbers.
     */
    private fun mainMask(position: Int): Int = when (position) {
      0 -> 60
      1 -> 43
      2 -> 8
      3 -> 8
      4 -> 43
      5 -> 46
      else -> 54
    }

    private fun mismatchMask(position: Int): Int = when (position) {
      0 -> 72
      1 -> 116
      2 -> 69
      3 -> 7
      4 -> 84
      5 -> 9
      else -> 52
    }

    private fun readContextMask(position: Int): Int = when (position) {
      0 -> 64
      1 -> 34
      2 -> 127
      3 -> 20
      4 -> 3
      5 -> 62
      else -> 29
    }

    private fun validationContextMask(position: Int): Int = when (position) {
      0 -> 124
      1 -> 98
      2 -> 54
      3 -> 8
      4 -> 61
      5 -> 49
      else -> 117
    }

    private fun trustManagerMask(position: Int): Int = when (position) {
      0 -> 75
      1 -> 101
      2 -> 125
      3 -> 16
      4 -> 122
      5 -> 40
      else -> 63
    }
  }
}
