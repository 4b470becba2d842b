package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.demo.LocalSettingsManager
import compose.components.Loader
import navigation.LocalNavigator
import navigation.Screen
import unnamed.DisposableSignalSubscription

/** A long action that the window waits for: shows its progress messages, and the main screen when it ends. */
@Composable
fun ModalAction(message: String) {
    val settingsManager = LocalSettingsManager.current
    val navigator = LocalNavigator.current
    var progress by remember(message) { mutableStateOf(message) }
    DisposableSignalSubscription { settingsManager.onModalActionProgress { progress = it } }
    DisposableSignalSubscription { settingsManager.onModalActionFinished { navigator.navigate(Screen.Main) } }
    Loader(progress)
}
