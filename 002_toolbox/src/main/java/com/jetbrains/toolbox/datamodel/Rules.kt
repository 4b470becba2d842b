/*
 * Models serializable rules decoded from JSON, keeping event data, enums and regexps as untyped
 * JSON objects.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field defaults to empty, so absent keys still decode.
 */
@Serializable
data class Rules (
    @SerialName("event_id") val eventId : List<String> = emptyList<String>(),
    @SerialName("event_data") val eventData : JsonObject = JsonObject(emptyMap()),
    val enums : JsonObject = JsonObject(emptyMap()),
    val regexps : JsonObject = JsonObject(emptyMap())
)
