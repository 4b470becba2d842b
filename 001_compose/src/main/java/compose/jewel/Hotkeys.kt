package compose.jewel

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import compose.navigation.Hotkey

/** Runs [action] on [hotkey] while this effect is in the composition. */
@Composable
fun HotkeyEffect(hotkey: Hotkey, action: () -> Unit) {
    val window = LocalApplicationWindow.current
    val currentAction = rememberUpdatedState(action)
    DisposableEffect(window, hotkey) {
        val shortcut = window.addShortcut(hotkey) { currentAction.value() }
        onDispose { window.removeShortcut(shortcut) }
    }
}

/** [content] that [hotkey] clicks ([onClick]), with a tooltip that names the hotkey. */
@Composable
fun BoxWithHotkey(hotkey: Hotkey, tooltip: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    HotkeyEffect(hotkey, onClick)
    TooltipArea("$tooltip (${hotkey.getHotkey()})") {
        Box { content() }
    }
}
