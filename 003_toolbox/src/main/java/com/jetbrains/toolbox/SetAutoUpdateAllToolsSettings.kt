/*
 * Returns a mutator that copies autoUpdate into a channel's installAutomatically flag.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

fun forChannelAutoUpdate(autoUpdate: Boolean): Function1<ChannelSettings, Unit> {

    return { channelSettings ->
        channelSettings.installAutomatically = autoUpdate
    }

}
