package components

import androidx.compose.material.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer

internal object ComposableSingletonsProjectsListKt1 {
    @Composable
    operator fun invoke(flag: Boolean) {
        val screens = toolScreens()
        TabRowDefaults.Divider()
        // A non-null screen list ends the group right after drawing.
        if (screens != null) {
            currentComposer.skipToGroupEnd()
        }
    }
}
