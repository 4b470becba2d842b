package compose.navigation

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.analytics.EventGenerator
import navigation.Screen

/** Moves the window between its screens and the tabs of its main screen. */
interface Navigator {
    /** The screen shown now. */
    val current: MutableState<Screen>

    /** The tab shown on the main screen. */
    val mainPageTab: Tab

    /** The screen that back() returns to, if any. */
    val previousScreen: Screen?

    fun navigate(screen: Screen, generator: EventGenerator = EventGenerator.Mouse)

    /** Shows [tab] on the main screen; without a tab, switches to the other one. */
    fun changeTab(tab: Tab? = null)

    fun back(generator: EventGenerator = EventGenerator.Mouse)

    /** Goes back from a keyboard shortcut. */
    fun navigateBack() = back(EventGenerator.Hotkey)
}
