package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A checksum of a downloadable file: the digest algorithm and the expected hex value. */
@Serializable
data class RemoteChecksum(val alg: String, val value: String)
