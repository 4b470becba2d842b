package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * A serializable chunk holding a list of events.
 */
@Serializable
public data class Chunk(
  /**
   * A list of events in the chunk.
   */
  val events: List<Event>,
)
