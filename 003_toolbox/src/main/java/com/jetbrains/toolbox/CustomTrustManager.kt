package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

/**
 * A custom [X509TrustManager] implementation that verifies server certificates using the delegated [trustManager]
 * and records unknown certificates of a rejected chain as pending in the [certificateManager].
 *
 * @param trustManager The delegated [X509TrustManager] used for server certificate verification.
 * @param certificateManager The [CertificateManagerImpl] used to track and manage pending certificates.
 */
internal class CustomTrustManager(
    val trustManager: X509TrustManager,
    private val certificateManager: CertificateManagerImpl
) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw UnsupportedOperationException(CLIENT_CHECK_UNSUPPORTED)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val app = ApplicationHandler.applicationManagers()
        try {
            trustManager.checkServerTrusted(chain, authType)
        } catch (exception: CertificateException) {
            if (chain != null) {
                for (certificate in chain) {
                    if (!certificateManager.isKnownCertificate(certificate)) {
                        runBlocking { certificateManager.addPendingCertificate(certificate) }
                    }
                    // Only the first certificate is inspected when application managers are present
                    if (app != null) break
                }
            }
            throw exception
        }
    }

    override fun getAcceptedIssuers(): Array<out X509Certificate> = arrayOf()

    private companion object {
        /** Encoded message text; decoded once when the class is loaded. */
        private const val ENCODED_MESSAGES = ""

        private val CLIENT_CHECK_UNSUPPORTED: String = decode(17, ENCODED_MESSAGES.substring(0, 35))

        private fun decode(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            val mask = intArrayOf(85, 73, 101, 52, 59, 118, 38)
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
