package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.json.Json

fun parseThirdPartyLibraries(json: String): List<ThirdPartyLibraries.Library> {
  return Json.decodeFromString<ThirdPartyLibraries>(deserializer = ThirdPartyLibraries.serializer(), string = json).libraries
}
