/*
 * Puts a row of link buttons, built from the same i18n and change callback, inside a description
 * entry shown below the hotkey field.
 */
package compose.components.form

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import org.xnap.commons.i18n.I18n

internal class HotkeyInputDescription(
    private val i18n: I18n,
    private val onValueChange: (String) -> Unit
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        DescriptionEntry {
            HotkeyInputDescriptionLink(i18n, onValueChange)(this)
        }
    }
}
