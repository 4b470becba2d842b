/*
 * Pairs a history action with a remote feed item and its timestamp.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization convert entries to and from formats such as JSON.
 */
@Serializable
data class InstallationHistoryEntry(
  val action: HistoryAction,
  val item: RemoteFeedItem,
  val timestamp: String
)
