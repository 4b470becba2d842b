/*
 * Flips whether auto-installed tools are shown. A non-null enforced value is negated in place;
 * otherwise the persisted preference is toggled asynchronously in the given coroutine scope.
 */
package components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.manager.StorageManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ToggleAutoToolsVisibility(
  private val scope: CoroutineScope,
  private val enforcedAutoToolsVisibility: MutableState<Boolean?>,
  private val storageManager: StorageManager
) : () -> Unit {
  override fun invoke() {
    if (enforcedAutoToolsVisibility.value == null) {
      // no enforced visibility, so the stored preference is toggled instead
      scope.launch { storageManager.storage.update { it.copy(displayAutomaticallyInstalledTools = !it.displayAutomaticallyInstalledTools) } }
      return
    }
    // Only reached when the value was non-null at the check above.
    enforcedAutoToolsVisibility.value = !requireNotNull(enforcedAutoToolsVisibility.value)
  }
}
