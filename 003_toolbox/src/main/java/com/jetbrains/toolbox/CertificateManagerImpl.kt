/*
 * Maintains the TLS context for outgoing connections and the process for trusting certificates it
 * does not yet know. setupTrustManager builds a trust set from the platform's certificates, the
 * currently valid X.509 entries of a keystore named in settings, and any enterprise trust store.
 * It then publishes a socket factory and trust manager as one volatile Context, which
 * currentContext and isKnownCertificate read. addPendingCertificate parks an unrejected, currently
 * valid certificate under a short id and fires a trust request; acceptCertificate later either
 * records a rejection by hash or writes the certificate into the keystore and rebuilds the
 * context.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.KeystoreSettings
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.util.fingerprint
import com.jetbrains.toolbox.util.sha256
import components.ifNullOrEmpty
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Locale
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509KeyManager
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.tinylog.kotlin.Logger

class CertificateManagerImpl(private val settingsManager: SettingsManagerImpl, private val enterpriseManager: EnterpriseConfigManager) : CertificateManager {

    /**
     * Keeps the factory and its trust manager together so that one volatile write swaps both, and
     * readers never see a factory paired with another build's trust manager.
     */
    private data class Context(val socketFactory: SSLSocketFactory, val trustManager: CustomTrustManager)

    /**
     * Null until the first successful build; a failed rebuild leaves the previous value in place.
     */
    @Volatile
    private var context: Context? = null

    /**
     * Keyed by the id built in addPendingCertificate; entries leave only through
     * acceptCertificate.
     */
    private val pendingCertificates: MutableMap<String, X509Certificate> = mutableMapOf()
    /**
     * Holds lowercase SHA-256 hex of encoded certificates and lives only in memory here, so
     * rejections do not outlast this instance.
     */
    private val rejectedCertificates: MutableSet<String> = mutableSetOf()
    private val emitUntrustedCertificatePrompt = Signal<CertificateTrustRequest>()

    /**
     * The synchronous first build gives the context a value before construction finishes if it
     * succeeds; the collectors then rebuild on each settings or enterprise-config emission.
     */
    init {
        setupTrustManager()

        settingsManager.launch {
            settingsManager.settings.collect {
                setupTrustManager()
            }
        }

        enterpriseManager.launch {
            enterpriseManager.solidConfig.collect {
                setupTrustManager()
            }
        }
    }

    /**
     * Returns null when no build has succeeded yet.
     */
    override fun currentContext(): CertificateManagerContext? {
        val activeContext = context ?: return null
        return CertificateManagerContext(activeContext.socketFactory, activeContext.trustManager)
    }

    fun setupTrustManager() {
        try {
            val builder = HandshakeCertificates.Builder()
            builder.addPlatformTrustedCertificates()

            val settings = settingsManager.settings.value
            val keystore = settings.network.keystore
            val keystoreLocation = keystore?.location
            // The keystore is skipped when its location is null, empty or names a missing file.
            if (!keystoreLocation.isNullOrEmpty()) {
                val keystoreContainer = File(keystoreLocation)
                if (keystoreContainer.exists()) {
                    Logger.warn(strings[17] + keystoreContainer)
                    // A missing password becomes an empty char array.
                    val password: CharArray = settings.network.keystore?.password?.toCharArray() ?: "".toCharArray()
                    // Wrong passwords or unreadable files throw here, reach the outer catch and
                    // leave the old context unchanged.
                    val keyStore = KeyStore.getInstance(keystoreContainer, password)
                    var aliases = keyStore.aliases()
                    while (aliases.hasMoreElements()) {
                        val alias = aliases.nextElement()
                        val certificate = keyStore.getCertificate(alias)
                        if (certificate is X509Certificate) {
                            try {
                                // Expired or not-yet-valid entries are logged and skipped, and the
                                // loop continues with the next alias.
                                certificate.checkValidity()
                                val dN = certificate.getSubjectDN()
                                Logger.warn("${strings[22]}$alias${strings[11]}$dN")
                                builder.addTrustedCertificate(certificate)
                            } catch (ex: Throwable) {
                                Logger.info(strings[7] + ex.message)
                            }
                        } else {
                            // Entries that are not X.509 certificates are logged and never
                            // trusted.
                            Logger.error(strings[10] + alias + strings[28])
                        }
                    }
                }
            }
            val solidConfig = enterpriseManager.solidConfig.value
            if (solidConfig != null) {
                // A null enterprise trust store counts as empty.
                for (certificate in solidConfig.httpsTrustStore.orEmpty())
                    builder.addTrustedCertificate(certificate)
            }

            val handshakeCertificates = builder.build()

            // The wrapper receives this manager as well as the built trust manager.
            val trustManager: CustomTrustManager = CustomTrustManager(handshakeCertificates.trustManager, this)

            // No held certificate is passed, so the key manager offers no client certificate.
            val keyManager: X509KeyManager = TlsUtil.newKeyManager(null, null )
            val sslContext = SSLContext.getInstance(strings[0])
            sslContext.init( arrayOf<KeyManager?>(keyManager), arrayOf<TrustManager?>(trustManager), SecureRandom())
            // Only reached when every step above succeeded.
            context = Context(sslContext.socketFactory, trustManager)
        } catch (ex: Throwable) {
            Logger.error(ex, strings[4])
        }
    }

    fun acceptCertificate(alias: String, accept: Boolean) {
        // Removing first means each id is answered once; a second call for the same id only logs
        // an error.
        val certificate = pendingCertificates.remove(alias)
        if (certificate == null) {
            Logger.error(strings[13] + alias)
            return
        }
        if (!accept) {
            // Storing the hash makes addPendingCertificate silently ignore this certificate
            // afterwards.
            rejectedCertificates.add(certificate.encoded.sha256().toHex())
            Logger.info(strings[27] + alias + strings[31])
            return
        }
        try {
            Logger.info(strings[12] + alias + strings[18] + certificate)

            val settings = settingsManager.settings.value
            val keystore = settings.network.keystore
            var keystoreLocation = keystore?.location ?: ""
            val rejectionsFile = File(keystoreLocation)
            val usableLocation = keystoreLocation.isNotEmpty() && rejectionsFile.exists()

            // Without a usable existing file, the certificate goes to a default file beside the
            // settings file, and settings are updated to point at it, keeping any existing
            // password or otherwise using a default one.
            val keystoreContainer = if (usableLocation) rejectionsFile else {
                val defaultRejectionLocation = settingsManager.settingsFile.parentFile / strings[19]
                settingsManager.settings.update {
                    it.copy(network = it.network.copy(keystore = KeystoreSettings(defaultRejectionLocation.absolutePath, it.network.keystore?.password.ifNullOrEmpty(strings[20]))))
                }
                defaultRejectionLocation
            }

            // Read after the update so a newly assigned default password also protects a newly
            // created store.
            val password = settingsManager.settings.value.network.keystore?.password.orEmpty()
            val passwordCharArray = password.toCharArray()
            // An existing file is loaded; otherwise an empty store is created in memory and
            // written out below.
            val keyStore = if (keystoreContainer.exists()) {
                KeyStore.getInstance(keystoreContainer, passwordCharArray)
            } else {
                val newContainer = KeyStore.getInstance(strings[29])
                newContainer.load(null, passwordCharArray)
                newContainer
            }
            // An entry already under this alias is overwritten.
            keyStore.setCertificateEntry(alias, certificate)
            keystoreContainer.outputStream().use {
                keyStore.store(it, passwordCharArray)
            }
            // Rebuilds so the accepted certificate is trusted by the next connection.
            setupTrustManager()
        } catch (ex: Throwable) {
            Logger.warn(ex, strings[14] + alias)
        }
    }

    /**
     * Certificate equality compares encoded forms, so a re-parsed copy of a trusted certificate
     * still matches; with no context the answer is false.
     */
    fun isKnownCertificate(certificate: X509Certificate): Boolean {
        val activeContext = context ?: return false
        val trustManagerCertificates = activeContext.trustManager.trustManager.acceptedIssuers
        return trustManagerCertificates?.contains(certificate) ?: false
    }

    suspend fun addPendingCertificate(certificate: X509Certificate) {
        val encoded = certificate.encoded
        val sha256 = encoded.sha256()
        // Rejected certificates produce no prompt and no log entry.
        if (sha256.toHex() in rejectedCertificates) return
        val now: Instant = Instant.now()
        // The window is inclusive at both ends: a certificate with notBefore equal to now and
        // notAfter in a year passes, and one whose notAfter passed a second ago does not.
        if (!certificate.notAfter.toInstant().isBefore(now) && !certificate.notBefore.toInstant().isAfter(now)) {
            val shortName: String = certificate.subjectDN.name.replace(Regex(strings[16]), "").lowercase(Locale.ROOT).take(7)
            // A cleaned, lowercased subject "servername" gives "servern", and with a hash starting
            // "3f2a9c01" the id becomes "servern3f2a9c01".
            val certificateId = shortName + "" + sha256.toHex().take(8)
            // Seeing the same certificate again replaces the entry under the same id and fires
            // another request.
            pendingCertificates[certificateId] = certificate
            Logger.info(strings[15] + certificateId)
            val request = CertificateTrustRequest(
                id = certificateId,
                subject = certificate.subjectDN.name, issuer = certificate.issuerDN.name,
                validFrom = certificate.notBefore.toString(), validTo = certificate.notAfter.toString(),
                sha256fingerprint = fingerprint(sha256)
            )
            emitUntrustedCertificatePrompt(request)
        } else {
            // Certificates outside their validity window are only logged and never reach the
            // prompt.
            Logger.info(strings[1] + certificate.subjectDN.name + strings[33] + certificate.notBefore + strings[38] + certificate.notAfter)
        }
    }

    /**
     * Subscribers here receive each request fired by addPendingCertificate.
     */
    val onUntrustedCertificatePrompt: Slot<CertificateTrustRequest>
        get() = emitUntrustedCertificatePrompt.slot

    companion object {
        // Obfuscated string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStringTable()

        /**
         * Walks each blob in chunks, where each chunk's length is the code of the character that
         * follows the previous chunk. After the first blob it restarts on a second blob with
         * another key and stops once that one is exhausted.
         */
        private fun decodeStringTable(): Array<String> {
            val table = arrayOfNulls<String>(41)
            var index = 0
            var blob = ""
            var blobLength = "".length
            var chunkLength = 3
            var position = -1
            var key = 48
            var secondBlob = false
            while (true) {
                position++
                table[index++] = decode(key, toMaskedChars(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blobLength) {
                    chunkLength = blob[position].code
                    continue
                }
                if (secondBlob) break
                blob = ""
                blobLength = "".length
                chunkLength = '2'.code
                position = -1
                key = 23
                secondBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only single-character chunks get an extra XOR with 0x66; longer ones pass through
         * unchanged.
         */
        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key XORed with a salt that repeats every seven
         * positions, and the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 14
                    1 -> 75
                    2 -> 39
                    3 -> 38
                    4 -> 35
                    5 -> 28
                    else -> 102
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
