/*
 * Implements DisposableEffectResult so that disposing the effect removes each shortcut in the list
 * from the window.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

import compose.ApplicationWindow
import compose.Shortcut

class ShortcutDisposableResult(
    private val shortcuts: List<Shortcut>,
    private val window: ApplicationWindow,
) : DisposableEffectResult {
    override fun dispose() {
        shortcuts.forEach { window.removeShortcut(it) }
    }
}
