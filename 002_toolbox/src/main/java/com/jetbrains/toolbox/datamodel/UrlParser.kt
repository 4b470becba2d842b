package com.jetbrains.toolbox.datamodel

/**
 * Splits a repository address into protocol, host, port and path. Takes URLs (`proto://host:port/path`) and
 * scp-like addresses (`user@host:path`, which have no protocol); parts that are absent are "" (port: null).
 */
class UrlParser(url: String) {
    val protocol: String
    val host: String
    val port: Int?
    val path: String?

    init {
        val schemeEnd = url.indexOf("://")
        val rest: String
        if (schemeEnd >= 0) {
            protocol = url.substring(0, schemeEnd).lowercase()
            rest = url.substring(schemeEnd + 3)
        } else {
            protocol = ""
            rest = url
        }
        val authorityEnd = if (schemeEnd >= 0) rest.indexOf('/').let { if (it < 0) rest.length else it }
            else rest.indexOf(':').let { if (it < 0) rest.indexOf('/').let { s -> if (s < 0) rest.length else s } else it }
        val authority = rest.substring(0, authorityEnd).substringAfterLast('@')
        val afterAuthority = rest.substring(authorityEnd)
        if (schemeEnd >= 0) {
            host = authority.substringBefore(':').lowercase()
            port = authority.substringAfter(':', "").toIntOrNull()
            path = afterAuthority
        } else {
            host = authority.lowercase()
            port = null
            path = afterAuthority.removePrefix(":").let { if (it.startsWith("/")) it else "/$it" }
        }
    }
}
