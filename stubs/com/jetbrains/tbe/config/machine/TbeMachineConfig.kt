// STUB: stand-in for the organization-server ("enterprise") machine-configuration library, which is outside code
// that can't be had here. A small working replacement with only the members the project calls; the file
// format (JSON, below) is this replacement's own.
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

/**
 * The machine configuration that ties the application to an organization's server: the server address, the
 * certificates to trust for it, and the organization's name.
 */
class TbeMachineConfig(
    val tbeServerUrl: String,
    val httpsTrustStore: List<X509Certificate>,
    val companyName: String,
) {
    override fun toString(): String = "TbeMachineConfig(tbeServerUrl=$tbeServerUrl, companyName=$companyName, certificates=${httpsTrustStore.size})"
}
