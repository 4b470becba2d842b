/*
 * Writes a chosen shell-scripts location into the shared settings and is used as a plain string
 * callback.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update

internal class ShellScriptsLocationSetter(
    private val settingsManager: SettingsManager
) : (String) -> Unit {

    override fun invoke(location: String) {
        // The flow update may rerun this copy if another writer changes the settings at the same
        // time.
        settingsManager.settings.update {
            it.copy(shellScripts = it.shellScripts.copy(location = location))
        }
    }
}
