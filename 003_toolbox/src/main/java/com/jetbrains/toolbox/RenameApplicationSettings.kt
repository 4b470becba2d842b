package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

// An empty name clears the custom name.
fun forRenamedApplication(customName: String): Function1<ChannelSettings, Unit> {

    return { channelSettings ->
        channelSettings.customName = if (customName.isEmpty()) null else customName
    }

}
