/*
 * Creates channel objects from a directory and ids, and reports whether a channel is installing.
 */
package com.jetbrains.toolbox

import java.io.File

public interface LocalChannelProvider {
    public abstract fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): LocalChannel

    public abstract fun isInstalling(channel: LocalChannel): Boolean
}
