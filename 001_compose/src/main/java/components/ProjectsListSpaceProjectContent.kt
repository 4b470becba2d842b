/*
 * Renders one Space project row by passing the entry, the recent flag and a reference to
 * cloneStartApp to SpaceProject.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.manager.space.SpaceProjectEntry

class ProjectsListSpaceProjectContent(
    private val project: SpaceProjectEntry
) {

    @Composable
    operator fun invoke(isRecent: Boolean) {
        SpaceProject(
            project,
            isRecent,
            ::cloneStartApp
        )
    }
}
