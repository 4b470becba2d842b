/*
 * Tests ToggleAutoToolsVisibility against an in-memory StorageManager whose setting starts true.
 * With the override null, a toggle flips the stored setting; once the override holds a value, a
 * toggle flips only the override.
 */
package components

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlin.test.Test
import kotlin.test.assertEquals

// The header of the automatically installed tools in the tools list shows or hides them.
class ToggleAutoToolsVisibilityTest {
    private val storageManager = object : StorageManager {
        override val storage = MutableStateFlow(Storage(displayAutomaticallyInstalledTools = true))
    }

    @Test
    fun `without a search the stored choice flips, during one only the search's visibility`() = runBlocking {
        val enforced = mutableStateOf<Boolean?>(null)
        val toggle = ToggleAutoToolsVisibility(this, enforced, storageManager)
        toggle()
        // Gives work started in the runBlocking scope passed as the toggle's scope a chance to run
        // before the check.
        yield()
        assertEquals(false, storageManager.storage.value.displayAutomaticallyInstalledTools)
        enforced.value = true
        toggle()
        yield()
        assertEquals(false, enforced.value)
        // Still false from the first toggle, so the toggle with an override set left storage
        // alone.
        assertEquals(false, storageManager.storage.value.displayAutomaticallyInstalledTools)
    }
}
