/*
 * Serializable product record with version, build number, code and optional icon path.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Input without svgIconPath decodes it as null; the other three fields are required.
 */
@Serializable
class ProductInfo(
    val version: String,
    val buildNumber: String,
    val productCode: String,
    val svgIconPath: String? = null,
)
