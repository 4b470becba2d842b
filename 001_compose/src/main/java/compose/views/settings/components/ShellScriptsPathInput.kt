/*
 * Shows an editable path input for the shell-scripts location. The current value is read from a
 * settings State, and each edit is written back through ShellScriptsLocationSetter into the
 * settings manager. When no location is set, the input shows the OS-resolved launcher folder,
 * which also serves as the placeholder.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.OSShellLaunchersPathResolver
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.form.PathInput
import org.xnap.commons.i18n.I18n

internal class ShellScriptsPathInput(
    private val i18n: I18n,
    private val settings: State<SelfSettings>,
    private val settingsManager: SettingsManager
) {

    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope
    ) {
        val resolver = OSShellLaunchersPathResolver()
        // A null result from the resolver becomes "", which leaves both the fallback value and the
        // placeholder blank.
        val defaultFolder = resolver.resolveShellLinksTargetFolder() ?: ""
        // An unset or empty location falls back to the resolved default folder
        val location = settings.value.shellScripts.location.let {
            // For example, null or "" shows defaultFolder, while a stored "/opt/bin" shows
            // "/opt/bin".
            if (it.isNullOrEmpty()) defaultFolder else (it ?: defaultFolder)
        }
        PathInput(
            location,
            settingsManager.let { settingsManager ->
                { location: String -> ShellScriptsLocationSetter(settingsManager).invoke(location) }
            },
            i18n.tr(strings[1]),
            title = i18n.tr(strings[0]),
            description = i18n.tr(strings[2]),
            placeholder = defaultFolder
        )
    }

    /**
     * Index 0 is the title, 1 the positional label argument and 2 the description.
     */
    companion object {
        // Texts of the path input, translated through i18n
        private val strings: Array<String> = arrayOf("", "", "")
    }
}
