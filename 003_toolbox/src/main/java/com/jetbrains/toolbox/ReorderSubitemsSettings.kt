/*
 * Returns a mutator that replaces a channel's whole item ordering.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelItemOrdering
import com.jetbrains.toolbox.datamodel.ChannelSettings

fun forSubitemsPaths(subitemsPaths: List<String>): Function1<ChannelSettings, Unit> {

    // Keeps input order: paths [a, b] yield orderings a then b.
    return { channelSettings ->
        channelSettings.ordering = subitemsPaths.map { ChannelItemOrdering(it) }.toMutableList()
    }

}
