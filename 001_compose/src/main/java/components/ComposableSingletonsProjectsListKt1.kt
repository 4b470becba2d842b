package components

import androidx.compose.material.TabRowDefaults
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectsListKt1 {
    @Composable
    operator fun invoke(flag: Boolean) {
        // Parts the local projects, when there are any, from the space projects below
        if (flag) {
            TabRowDefaults.Divider()
        }
    }
}
