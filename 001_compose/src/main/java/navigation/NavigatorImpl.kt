/*
 * Holds the current screen as Compose state, a back stack and the selected main page tab. navigate
 * records the screen being left on the stack if it allows returning, then switches and reports the
 * move. back pops the stack or falls back to Screen.Main. changeTab acts only on the main screen.
 */
package navigation

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.manager.StorageManager
import compose.navigation.Navigator

class NavigatorImpl(
    initialScreen: Screen? = null,
    storageManager: StorageManager,
    private val onBeforeNavigate: () -> Unit = {},
    private val onAfterTabChange: (Tab) -> Unit = {},
    private val onAfterNavigate: (NavigationContext) -> Unit = {},
) : Navigator {

    override val current = mutableStateOf(initialScreen ?: Screen.Main)
    private val undoStack = mutableListOf<Screen>()

    private val storage = storageManager.storage

    // The tab is copied from storage once, at construction.
    private val mainPageTabState = mutableStateOf(storage.value.selectedMainPageTab)

    override val mainPageTab get() = mainPageTabState.value
    private fun setMainPageTab(tab: Tab) {
        mainPageTabState.value = tab
    }

    // Peeks at the top of the stack without popping it; null when the stack is empty.
    override val previousScreen: Screen? get() = undoStack.lastOrNull()

    override fun navigate(screen: Screen, generator: EventGenerator) {
        // Screens are matched by id, so repeating the current one fires no callbacks.
        if (current.value.id == screen.id) return

        // Screens without canGoBack are never pushed, so back skips over them.
        if (current.value.canGoBack) {
            undoStack.add(current.value)
        }
        onBeforeNavigate()
        val prevScreen = current.value
        current.value = screen
        onAfterNavigate(
            NavigationContext(
                generator = generator,
                from = prevScreen,
                to = screen,
            ),
        )
    }

    override fun changeTab(tab: Tab?) {
        // On any other screen the request is dropped silently.
        if (current.value == Screen.Main) {
            onBeforeNavigate()
            // Without an explicit tab, toggle between the two main page tabs
            val newTab = tab ?: when (mainPageTab) {
                Tab.Tools -> Tab.Projects
                Tab.Projects -> Tab.Tools
            }
            setMainPageTab(newTab)
            onAfterTabChange(newTab)
        }
    }

    override fun back(generator: EventGenerator) {
        // An empty stack yields Screen.Main. Unlike navigate, this neither checks ids nor calls
        // onBeforeNavigate.
        val screen = undoStack.removeLastOrNull() ?: Screen.Main
        val prevScreen = current.value
        current.value = screen
        onAfterNavigate(
            NavigationContext(
                generator = generator,
                from = prevScreen,
                to = screen,
            ),
        )
    }
}
