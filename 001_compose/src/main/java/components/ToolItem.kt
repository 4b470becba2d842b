/*
 * Value holding a tool's id-and-channel key, an onEnter callback, and composable content that
 * takes a scrolling flag and an uninstall handler.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import compose.components.ToolUninstallInfo

data class ToolItem(
    val key: ApplicationIdAndChannel,
    val onEnter: () -> Unit,
    val content:@Composable (scrolling: Boolean, onInstallAction:(ToolUninstallInfo) -> Unit) -> Unit
)
