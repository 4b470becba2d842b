package navigation

import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.test.Test
import kotlin.test.assertEquals

// navigate/back take an EventGenerator, whose objects fail to load (hidden strings): only the tabs run here.
class NavigatorImplTest {
    private val storageManager = object : StorageManager {
        override val storage = MutableStateFlow(Storage(selectedMainPageTab = Tab.Projects))
    }

    // Built as ToolboxWindow builds it: the tab shown is written back to the storage.
    private fun navigator(start: Screen? = null) = NavigatorImpl(start, storageManager, onAfterTabChange = { tab ->
        storageManager.storage.update { it.copy(selectedMainPageTab = tab) }
    })

    @Test
    fun `the main screen opens on the remembered tab and remembers the next one`() {
        val navigator = navigator()
        assertEquals(Screen.Main, navigator.current.value)
        assertEquals(Tab.Projects, navigator.mainPageTab)
        navigator.changeTab()
        assertEquals(Tab.Tools, navigator.mainPageTab)
        navigator.changeTab(Tab.Tools)
        assertEquals(Tab.Tools, navigator.mainPageTab)
        assertEquals(Tab.Tools, navigator().mainPageTab)
    }

    @Test
    fun `tabs change only on the main screen`() {
        val navigator = navigator(Screen.ThirdParty)
        navigator.changeTab(Tab.Tools)
        assertEquals(Tab.Projects, navigator.mainPageTab)
        assertEquals(Tab.Projects, storageManager.storage.value.selectedMainPageTab)
    }
}
