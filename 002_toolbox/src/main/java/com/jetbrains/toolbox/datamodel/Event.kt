package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** One recorded statistics event: its group, the event itself and the session it happened in. */
@Serializable
data class Event(
    val group: Group,
    @Serializable(with = CommonEventSerializer::class)
    val event: CommonEvent,
    val session: String,
)
