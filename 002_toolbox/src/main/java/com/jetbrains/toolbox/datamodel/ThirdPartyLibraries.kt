/*
 * Decodes a JSON document into its list of third-party library entries, where version and url may
 * be absent.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class ThirdPartyLibraries {
  val libraries: List<Library> = emptyList()

  @Serializable
  class Library(
      val name: String,
      val version: String = "",
      val url: String ="",
      val license: License
  )
}

fun parseThirdPartyLibraries(json: String): List<ThirdPartyLibraries.Library> {
  // The default Json configuration is used, so any key not declared in these classes makes
  // decoding throw a SerializationException.
  return Json.decodeFromString<ThirdPartyLibraries>(deserializer = ThirdPartyLibraries.serializer(), string = json).libraries
}
