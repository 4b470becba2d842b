/*
 * Models a statistics event as either a counted action or a boolean state. Both kinds carry an id
 * and a replaceable JSON data object, and the base type is serialized through
 * CommonEventSerializer.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A statistics event: a counted action or a reported state (see [CommonEventSerializer]). */
@Serializable(with = CommonEventSerializer::class)
sealed class CommonEvent {
    abstract val id: String
    abstract var data: JsonObject

    /**
     * When no values are given, a count event has empty data and a count of 1.
     */
    @Serializable
    data class CountEvent(
        override val id: String,
        override var data: JsonObject = JsonObject(emptyMap()),
        val count: Int = 1,
    ) : CommonEvent()

    @Serializable
    data class StateEvent(
        override val id: String,
        override var data: JsonObject = JsonObject(emptyMap()),
        val state: Boolean = true,
    ) : CommonEvent()
}
