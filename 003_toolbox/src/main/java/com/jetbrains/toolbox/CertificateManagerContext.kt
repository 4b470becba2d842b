/*
 * Pairs an SSL socket factory with the X.509 trust manager that goes with it.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

data class CertificateManagerContext(
    val socketFactory: SSLSocketFactory,
    val trustManager: X509TrustManager
)
