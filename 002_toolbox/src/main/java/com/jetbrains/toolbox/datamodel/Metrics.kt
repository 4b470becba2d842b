package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** A batch of statistics events as it is sent: who records it, for which product and device, in chunks. */
@Serializable
data class Metrics(
    val recorder: String,
    val product: String,
    val device: String,
    val records: List<Chunk>,
)
