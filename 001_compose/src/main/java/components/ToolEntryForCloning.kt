/*
 * Value pairing an application id and channel with a display name and icon string.
 */
package components

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

data class ToolEntryForCloning(
    val applicationIdAndChannel: ApplicationIdAndChannel,
    val name: String,
    val icon: String,
)
