package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The information for installing an item in the [RemoteFeedItem] instance.
 *
 * @property feedItem the item to be installed.
 * @property size the size of the item.
 */
@Serializable
data class InstallItemInfo(

  @SerialName("feed_item")
  val feedItem: RemoteFeedItem, 

  val size: Long
)
