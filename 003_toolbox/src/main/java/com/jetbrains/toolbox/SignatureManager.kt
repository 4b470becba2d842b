/*
 * Verifies CMS signed data against one trusted root certificate and returns the signed content
 * bytes. A SignatureManager is built from a stream holding the root certificate, which is parsed
 * only when verify first needs it. verify parses the message and reads its content. For each
 * signer it finds the signer certificate among the embedded ones, checks the signature through a
 * finder that rejects algorithm names outside a fixed prefix list, and builds a PKIX path from
 * that certificate to the root. Text for these steps comes from small nested tables that
 * unpackStrings fills when each table object is first used.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate

import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.bouncycastle.util.io.Streams
import org.tinylog.kotlin.Logger

/**
 * Unpacks a masked string table. The first entry's length is given; every later entry is preceded
 * by a char holding its length. Each char is xored with the key and a repeating 7-step pattern.
 */
private fun unpackStrings(
  packed: String,
  firstLength: Int,
  key: Int,
  shortMask: Int,
  pattern: IntArray,
  into: MutableList<String>
) {
  var length = firstLength
  // pos starts at -1 so that the increment at the top of each pass lands on 0 for the first entry,
  // and just past the length char for every later entry.
  var pos = -1
  while (true) {
    pos++
    val chars = packed.substring(pos, pos + length).toCharArray()
    // A one-char entry gets an extra xor with shortMask before the common mask is applied.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor shortMask).toChar()
    }
    for (j in chars.indices) {
      // The mask cycles every seven chars; for example, key 12 with pattern[0] 102 gives 12 xor
      // 102 = 106 for the first char, and the eighth char reuses pattern[0].
      chars[j] = (chars[j].code xor (key xor pattern[j % 7])).toChar()
    }
    into.add(String(chars).intern())
    pos += length
    // Once pos reaches the end the table is complete; otherwise the char at pos gives the next
    // entry's length.
    if (pos >= packed.length) {
      break
    }
    length = packed[pos].code
  }
}

class SignatureManager private constructor(trustedRootStream: InputStream) {
  /**
   * The stream is read and closed inside use on first access, not at construction, so it stays
   * open until verify runs.
   */
  private val trustedRoot: X509Certificate by lazy {
    trustedRootStream.use {
      CertificateFactory.getInstance(TrustedRootCodec.decode(0)).generateCertificate(it) as X509Certificate
    }
  }

  private class WhitelistedSignatureAlgorithmIdentifierFinder : SignatureAlgorithmIdentifierFinder {
    private val whitelistedAlgNamePrefixes = listOf(
      FinderCodec.decode(0),
      FinderCodec.decode(2),
      FinderCodec.decode(1),
      FinderCodec.decode(7),
      FinderCodec.decode(8),
      FinderCodec.decode(5)
    )

    private val defaultFinder = DefaultSignatureAlgorithmIdentifierFinder()

    override fun find(algName: String): AlgorithmIdentifier {
      // A name that matches none of the prefixes throws IllegalStateException before the default
      // finder is asked, which makes that signer's verification fail.
      if (whitelistedAlgNamePrefixes.none { algName.startsWith(it) }) {
        error(FinderCodec.decode(3) + algName + FinderCodec.decode(9))
      }
      return defaultFinder.find(algName)
    }

    private object FinderCodec {
      private val pattern = intArrayOf(102, 79, 107, 98, 94, 74, 55)

      private val strings = ArrayList<String>(10).also {
        unpackStrings("", 6, 12, 0x37, pattern, it)
        unpackStrings("", 8, 26, 0x37, pattern, it)
      }

      fun decode(index: Int): String = strings[index]
    }
  }

  fun verify(data: ByteArray): ByteArray {
    val digestCalculatorProvider = BcDigestCalculatorProvider()
    // A parse failure is logged and then passed to errorResult together with the exception.
    val dataSignature = try {
      CMSSignedDataParser(digestCalculatorProvider, data)
    }
    catch (ex: Throwable) {
      Logger.warn(ex, Strings.decode(11) + ex.message)
      errorResult(Strings.decode(5), ex)
    }
    // The streaming parser needs its content drained before signer infos can be read, so the
    // content is read in full here.
    val dataBytes = dataSignature.signedContent.contentStream.use(Streams::readAll)
    val sigStore = JcaCertStoreBuilder().addCertificates(dataSignature.certificates).build()
    // Every embedded certificate goes into the intermediate pool for path building.
    val sigCerts = sigStore.getCertificates(null).map { it as X509Certificate }.toSet()
    val signatureAlgorithmFinder = WhitelistedSignatureAlgorithmIdentifierFinder()

    // An empty signer list is an error, and each signer must pass, so one failing signer aborts
    // the whole call; index tags the error text.
    dataSignature.signerInfos.toList().ifEmpty { error(Strings.decode(12)) }.forEachIndexed { index, signerInfo ->
      val signerCert = (sigStore.getCertificates(JcaX509CertSelectorConverter().getCertSelector(signerInfo.sid))
        .firstOrNull() ?: error(Strings.decode(0) + index)) as X509Certificate
      if (!signerInfo.verify(
          JcaSignerInfoVerifierBuilder(digestCalculatorProvider)
            .setSignatureAlgorithmFinder(signatureAlgorithmFinder)
            .build(signerCert)
        )
      ) {
        error(Strings.decode(8) + index)
      }
      // The path result is discarded; only the exception thrown when no path to the root exists
      // matters.
      verifyCertificate(signerCert, setOf(trustedRoot), sigCerts)
    }
    return dataBytes
  }

  private fun verifyCertificate(
    cert: X509Certificate,
    trustedRootCerts: Set<X509Certificate>,
    intermediateCerts: Set<X509Certificate>
  ): PKIXCertPathBuilderResult {
    val selector = X509CertSelector()
    selector.certificate = cert
    val trustAnchors = trustedRootCerts.map { TrustAnchor(it, null) }.toSet()

    val params = PKIXBuilderParameters(trustAnchors, selector)
    // Revocation checking is off, so no CRL or OCSP lookup happens.
    params.isRevocationEnabled = false
    params.addCertStore(CertStore.getInstance(Strings.decode(9), CollectionCertStoreParameters(intermediateCerts)))

    return CertPathBuilder.getInstance(Strings.decode(13))
      .build(params) as PKIXCertPathBuilderResult
  }

  private object Strings {
    private val pattern = intArrayOf(108, 108, 98, 108, 70, 21, 6)

    private val strings = ArrayList<String>(14).also {
      unpackStrings("", 70, 74, 6, pattern, it)
      unpackStrings("", 46, 71, 6, pattern, it)
    }

    fun decode(index: Int): String = strings[index]
  }

  private object TrustedRootCodec {
    private val pattern = intArrayOf(97, 18, 109, 95, 44, 92, 90)

    private val strings = ArrayList<String>(2).also {
      unpackStrings("", 5, 40, 0x5a, pattern, it)
    }

    fun decode(index: Int): String = strings[index]
  }

  companion object {

    /**
     * The stream opened here is closed by trustedRoot after it has been read.
     */
    fun create(caFile: File): SignatureManager = SignatureManager(caFile.inputStream())
    fun create(caStream: InputStream): SignatureManager = SignatureManager(caStream)
    /**
     * A resource missing from the classpath goes to errorResult.
     */
    fun createProduction(): SignatureManager =
      SignatureManager(
        SignatureManager::class.java.classLoader.getResourceAsStream(
          CompanionCodec.decode(
            1
          )
        ) ?: errorResult(CompanionCodec.decode(0))
      )

    private object CompanionCodec {
      private val pattern = intArrayOf(80, 111, 3, 85, 48, 21, 122)

      private val strings = ArrayList<String>(4).also {
        unpackStrings("", 20, 36, 0x7a, pattern, it)
        unpackStrings("", 7, 114, 0x7a, pattern, it)
      }

      fun decode(index: Int): String = strings[index]
    }
  }
}
