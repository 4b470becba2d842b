// STUB: stand-in for the organization-server ("enterprise") machine-configuration library, which is outside code
// that can't be had here. A small working replacement with only the members the project calls.
package com.jetbrains.tbe.config.machine

import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Reads a machine configuration. This replacement's format is a JSON object:
 * `{"tbeServerUrl": "https://...", "companyName": "...", "httpsTrustStore": ["-----BEGIN CERTIFICATE-----..."]}`
 * (httpsTrustStore and companyName may be left out). A configuration without a server address is refused.
 */
object TbeMachineConfigFactory {
    fun fromConfigLocation(path: Path): TbeMachineConfig = fromConfigData(Files.readAllBytes(path))

    fun fromConfigData(data: ByteArray): TbeMachineConfig {
        val json = Json.parseToJsonElement(String(data, Charsets.UTF_8)).jsonObject
        val serverUrl = (json["tbeServerUrl"] as? JsonPrimitive)?.content
        require(!serverUrl.isNullOrBlank()) { "The machine configuration names no server" }
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val certificates = (json["httpsTrustStore"] as? JsonArray).orEmpty().map {
            val pem = (it as JsonPrimitive).content
            certificateFactory.generateCertificate(ByteArrayInputStream(pem.toByteArray(Charsets.US_ASCII))) as X509Certificate
        }
        val companyName = (json["companyName"] as? JsonPrimitive)?.content ?: ""
        return TbeMachineConfig(serverUrl, certificates, companyName)
    }
}
