/*
 * Callable that writes the given uninstall info into the shared mutable state it was built with.
 */
package components

import androidx.compose.runtime.MutableState

import compose.components.ToolUninstallInfo

internal class SetUninstallingToolInfo(private val uninstallingToolState: MutableState<ToolUninstallInfo?>) : (ToolUninstallInfo) -> Unit {
  override fun invoke(uninstallInfo: ToolUninstallInfo) {
    uninstallingToolState.value = uninstallInfo
  }
}
