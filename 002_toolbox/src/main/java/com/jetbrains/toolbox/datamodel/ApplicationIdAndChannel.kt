/*
 * Pairs an application id with a channel id, serialized under the keys application_id and
 * channel_id, with an empty instance and a space-joined text form.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationIdAndChannel(
  @SerialName("application_id")
  val applicationId: String,
  @SerialName("channel_id") val channelId: String
) {
  /**
   * True only when both ids are empty; if only one is empty, this is false.
   */
  val isEmpty: Boolean
    get() = applicationId.isEmpty() && channelId.isEmpty()

  companion object {
    val empty = ApplicationIdAndChannel("", "")
  }

  override fun toString(): String {
    return "$applicationId $channelId"
  }
}
