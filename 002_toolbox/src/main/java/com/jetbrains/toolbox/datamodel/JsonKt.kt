/*
 * Shared kotlinx.serialization JSON configurations and helpers for building, reading and
 * converting JsonElement trees. The json builders and toJsonNode map Kotlin values to JsonElement
 * by runtime type, and json also encodes the settings classes through SelfSettings.parser; values
 * of types they do not handle raise an error whose message comes from lookupStrings. The readers
 * toBool, toInt, asString, asText and the vararg get operator return a default or null when a
 * value is absent. The date helpers format Instants in the system default zone and parse ISO
 * date-times whose offset may be missing. lookupStrings is filled once, when the file's class is
 * initialized, via stringToCharArray and decodeChars.
 */
package com.jetbrains.toolbox.datamodel

import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lenient reader that skips unknown keys; objectFromString and parseJsonObject parse through it.
 */
val Jsonx = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * Writes default-valued properties too, so output lists every property and not just changed ones.
 */
val JsonxPrettyPrinted = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
}

// Decodes the string table: the first chunk holds length-prefixed entries, the second chunk the remaining ones.
@Suppress("UNCHECKED_CAST")
private val lookupStrings: Array<String> = run {
    // Holds 24 slots; the unchecked cast at the end assumes the loop has filled each of them.
    val decoded = arrayOfNulls<String>(24)
    var count = 0
    var chunk = ""
    var chunkEnd = chunk.length
    var partLength = 50
    var charIndex = -1
    outer@ while (true) {
        var key = 23
        charIndex++
        var chunkPart = chunk.substring(charIndex, charIndex + partLength)
        var lastChunk = false
        while (true) {
            // Each part is decoded with the current key and stored in the next slot.
            decoded[count++] = decodeChars(key, chunkPart.stringToCharArray())
            charIndex += partLength
            if (lastChunk) {
                if (charIndex >= chunkEnd) {
                    break@outer
                }
                // In the second chunk, the char after each part gives the length of the next part.
                partLength = chunk[charIndex].code
            } else {
                // While the first chunk has chars left, the current char is the next part's length
                // and the outer loop restarts with the first key.
                if (charIndex < chunkEnd) {
                    partLength = chunk[charIndex].code
                    continue@outer
                }
                // Switching to the second chunk: the first part there has a fixed length, and the
                // index restarts at -1 so the increment below lands on 0.
                chunk = ""
                chunkEnd = chunk.length
                partLength = 6
                charIndex = -1
            }
            // Parts after the first one in the second chunk use a different key and skip their
            // length char.
            key = 118
            charIndex++
            chunkPart = chunk.substring(charIndex, charIndex + partLength)
            lastChunk = true
        }
    }
    decoded as Array<String>
}

fun json(map: Map<String, Any?>) = json(map.entries.map { Pair(it.key, it.value) })

fun json(vararg items: Pair<String, Any?>) = json(items.toList())
/**
 * The first matching branch wins, and toMap keeps the last value for a repeated key, so json("a"
 * to 1, "a" to 2) yields {"a":2}.
 */
private fun json(items: Iterable<Pair<String, Any?>>) = JsonObject(items.map { (key, v) ->
    key to when (v) {
        is String -> JsonPrimitive(v)
        is Int -> JsonPrimitive(v)
        is Long -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Instant -> JsonPrimitive(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(v.atZone(ZoneId.systemDefault())))
        is List<*> -> jsonArray(v.map { it.toJsonNode() }.asIterable())
        is LinkedHashMap<*, *> -> JsonObject(v.entries.map { (it.key as String) to it.value.toJsonNode() }.toMap())
        is JsonElement -> v
        // An explicit null still puts the key into the object, with a JSON null value.
        null -> JsonNull

        is ChannelSettings -> SelfSettings.parser.encodeToJsonElement(ChannelSettings.serializer(), v)
        is ProjectSettings -> SelfSettings.parser.encodeToJsonElement(ProjectSettings.serializer(), v)
        is InternalSettings -> SelfSettings.parser.encodeToJsonElement(InternalSettings.serializer(), v)
        is OrderingSettings -> SelfSettings.parser.encodeToJsonElement(OrderingSettings.serializer(), v)
        is PrivacyPolicySettings -> SelfSettings.parser.encodeToJsonElement(PrivacyPolicySettings.serializer(), v)
        is ProxySettings -> SelfSettings.parser.encodeToJsonElement(ProxySettings.serializer(), v)
        is ShellScriptsSettings -> SelfSettings.parser.encodeToJsonElement(ShellScriptsSettings.serializer(), v)
        is StatisticsSettings -> SelfSettings.parser.encodeToJsonElement(StatisticsSettings.serializer(), v)
        is NetworkSettings -> SelfSettings.parser.encodeToJsonElement(NetworkSettings.serializer(), v)
        is UISettings -> SelfSettings.parser.encodeToJsonElement(UISettings.serializer(), v)
        is ToolsSettings -> SelfSettings.parser.encodeToJsonElement(ToolsSettings.serializer(), v)
        is UpdateSettings -> SelfSettings.parser.encodeToJsonElement(UpdateSettings.serializer(), v)
        is JetBrainsAccountSettings -> SelfSettings.parser.encodeToJsonElement(JetBrainsAccountSettings.serializer(), v)

        else -> error(lookupStrings[19] + v::class.simpleName)
    }
}.toMap())

fun MutableMap<String, JsonElement>.put(k: String, v: Int) { put(k, JsonPrimitive(v)) }
/**
 * JsonPrimitive of a null String gives JsonNull, so the key is still written.
 */
fun MutableMap<String, JsonElement>.put(k: String, v: String?) { put(k, JsonPrimitive(v)) }
fun MutableMap<String, JsonElement>.put(k: String, v: Boolean) { put(k, JsonPrimitive(v)) }
/**
 * Enables map["k"] = nested; the nested map is wrapped through json(map).
 */
operator fun MutableMap<String, JsonElement>.set(k: String, v: Map<String, JsonElement>) { put(k, json(v)) }
fun MutableMap<String, JsonElement>.put(k: String, v: Map<String, JsonElement>) { put(k, json(v)) }

fun Instant.toISOString(): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(atZone(ZoneId.systemDefault()))

/**
 * The default offset is the system offset at call time, not the offset in effect on the parsed
 * date.
 */
fun parseDateTime(text: String, zoneOffset: ZoneOffset = OffsetDateTime.now().offset): Instant =
    DateTimeFormatter.ISO_DATE_TIME.parse(text).let {
        // An offset in the text wins; otherwise the local date-time is pinned to zoneOffset.
        LocalDateTime.from(it).toInstant(if (it.isSupported(ChronoField.OFFSET_SECONDS)) ZoneOffset.from(it) else zoneOffset)
    }

fun jsonArray(nodes: Iterable<JsonElement> = emptyList()) = JsonArray(nodes.toList())

fun jsonArray(vararg nodes: JsonElement) = JsonArray(nodes.toList())
fun jsonArray(vararg stringNodes: String) = JsonArray(stringNodes.map { JsonPrimitive(it) })

/**
 * Unlike json, this handles any Iterable but not Instant or the settings classes; a JsonArray
 * matches the Iterable branch and is rebuilt element by element.
 */
fun Any?.toJsonNode(): JsonElement = when (this) {
    null -> JsonNull
    is JsonObject -> this
    is String -> JsonPrimitive(this)
    is Int -> JsonPrimitive(this)
    is Long -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is JsonPrimitive -> this
    is Iterable<*> -> jsonArray(map { it.toJsonNode() }.asIterable())
    is LinkedHashMap<*, *> -> JsonObject(entries.map { (it.key as String) to it.value.toJsonNode() }.toMap())
    else -> throw Exception(lookupStrings[4] + javaClass + lookupStrings[11])
}

/**
 * Converts optional JsonElement to JsonObject
 * @return JsonObject if the element is JsonObject or empty JsonObject
 */
fun JsonElement?.toObject() = this as? JsonObject ?: JsonObject(emptyMap())

/**
 * Converts optional JsonElement to JsonArray
 * @return JsonArray if the element is JsonArray or empty JsonArray
 */
fun JsonElement?.toArray() = this as? JsonArray ?: jsonArray()

/**
 * A primitive whose content is not a boolean yields default; an object or array makes
 * jsonPrimitive throw.
 */
fun JsonElement?.toBool(default: Boolean = false): Boolean = this?.jsonPrimitive?.booleanOrNull ?: default

/**
 * Convert a [JsonElement] to [Int] or use provided default value.
 *
 * @param default will be returned in case receiver value is not a [JsonElement]
 */
fun JsonElement?.toInt(default: Int = 0): Int = this?.jsonPrimitive?.intOrNull ?: default

/**
 * Convert a [JsonElement] to [String] or use provided default value.
 *
 * @param default will be returned in case receiver value is not a [JsonElement]
 */
fun JsonElement?.asString(default: String = ""): String = this?.jsonPrimitive?.contentOrNull ?: default

/**
 * Convert a [JsonElement] to [String] or use provided default value.
 *
 * @param default will be returned in case receiver value is not a [JsonElement]
 */
fun JsonElement?.asText(default: String = ""): String = this?.asString(default) ?: default

/**
 * Each key descends one level. For {"a":{"b":1}}, get("a","b") gives 1 and get("a","c") gives
 * null. An empty path returns the receiver. A non-object value along the way makes jsonObject
 * throw.
 */
operator fun JsonElement?.get(vararg path: String): JsonElement? = run {
    var element = this
    for (key in path) {
        element = element?.jsonObject?.get(key)
    }
    element
}

/**
 * Throws when the text is not valid JSON or its top level is not an object.
 */
fun objectFromString(string: String) = Jsonx.parseToJsonElement(string).jsonObject

// other forms of functions of this file, as some callers write them
@JvmName("objectFromStringOf")
fun String.objectFromString() = objectFromString(this)

/**
 * The JvmName is needed because this function and the extension JsonElement?.toObject would
 * otherwise get the same JVM signature; the same holds for toISOString below.
 */
@JvmName("toObjectOf")
fun toObject(element: JsonElement?) = element.toObject()

@JvmName("toISOStringOf")
fun toISOString(instant: Instant): String = instant.toISOString()

/**
 * The whole buffer is decoded as UTF-8, and its top level must be an object.
 */
fun parseJsonObject(buf: ByteArray, @Suppress("UNUSED_PARAMETER") contextMoniker: String): JsonObject =
    ByteArrayInputStream(buf).use { stream ->
        Jsonx.parseToJsonElement(String(stream.readAllBytes(), Charsets.UTF_8)).jsonObject
    }

/**
 * Only single-char strings are altered: their one char has its lowest bit flipped. Longer strings
 * pass through unchanged.
 */
private fun String.stringToCharArray(): CharArray {
    val actualValue = this;
    val chars = actualValue.toCharArray();
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 1).toChar()
    }
    return chars
}

/**
 * Each char is XORed with a value that repeats every seven positions and with the key i, changing
 * the array in place.
 */
private fun decodeChars(i: Int, cs: CharArray): String {
    cs.forEachIndexed { ci, c ->
        cs[ci] = (c.code xor when(ci%7) {
            0 -> 10
            1 -> 79
            2 -> 60
            3 -> 106
            4 -> 51
            5 -> 90
            else -> 1
        }.xor(i)).toChar()
    };
    // Interning makes equal decoded strings share one instance.
    return String(cs).intern()
}
