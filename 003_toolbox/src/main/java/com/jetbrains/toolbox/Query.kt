package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Evaluates the "requirements" of a feed item against the machine's [capabilities] and lists the
 * requirements that are not met (an empty list: the item suits this machine).
 *
 * A requirement maps a capability to a value (equal to it), an array (one of them) or an object of
 * operators: `$eq`, `$ne`, `$gt`, `$gte`, `$lt`, `$lte`, `$in`, `$nin`. `$and` / `$or` take an array
 * of requirements, `$not` one. Versions compare part by part, numbers as numbers.
 */
class Query(private val capabilities: Map<String, Any?>) {

    fun evaluate(requirements: JsonObject): List<String> = requirements.flatMap { (key, value) ->
        when (key) {
            "\$and" -> value.asList().flatMap { evaluate(it as? JsonObject ?: return@flatMap listOf("$key: $it")) }
            "\$or" -> {
                val all = value.asList().map { evaluate(it as? JsonObject ?: JsonObject(emptyMap())) }
                if (all.isEmpty() || all.any { it.isEmpty() }) emptyList() else all.flatten()
            }
            "\$not" -> if (value is JsonObject && evaluate(value).isEmpty()) listOf("$key: $value") else emptyList()
            else -> check(key, capabilities[key], value)
        }
    }

    private fun check(key: String, actual: Any?, expected: JsonElement): List<String> {
        val conditions = when (expected) {
            is JsonObject -> expected.entries.map { it.key to it.value }
            is JsonArray -> listOf("\$in" to expected)
            else -> listOf("\$eq" to expected)
        }
        return conditions.mapNotNull { (operator, value) ->
            val met = when (operator) {
                "\$eq" -> compare(actual, value) == 0
                "\$ne" -> compare(actual, value) != 0
                "\$gt" -> compare(actual, value)?.let { it > 0 } == true
                "\$gte" -> compare(actual, value)?.let { it >= 0 } == true
                "\$lt" -> compare(actual, value)?.let { it < 0 } == true
                "\$lte" -> compare(actual, value)?.let { it <= 0 } == true
                "\$in" -> value.asList().any { compare(actual, it) == 0 }
                "\$nin" -> value.asList().none { compare(actual, it) == 0 }
                else -> return@mapNotNull "$ERROR_MESSAGE$key $operator"
            }
            if (met) null else "$key $operator $value ($actual)"
        }
    }

    /** Compares a capability with a requirement's value; null when either is missing. */
    private fun compare(actual: Any?, expected: JsonElement): Int? {
        if (actual == null || expected !is JsonPrimitive || expected is JsonNull) return null
        val text = expected.content
        return when (actual) {
            is Version -> actual.compareTo(Version(text))
            is Number -> text.toDoubleOrNull()?.let { actual.toDouble().compareTo(it) }
            is Boolean -> if (text.toBooleanStrictOrNull() == actual) 0 else 1
            else -> actual.toString().compareTo(text, ignoreCase = true)
        }
    }

    private fun JsonElement.asList(): List<JsonElement> = this as? JsonArray ?: listOf(this)
}
