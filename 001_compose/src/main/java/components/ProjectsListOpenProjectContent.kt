/*
 * Holds what one project row needs and, when invoked from a composable, renders it through
 * Project. It passes the current opening flag, a ProjectsListOpenProjectAction built from the same
 * state, callbacks and managers, the filter text, and the result of isClonedFromSpace for this
 * project and clonedUrls.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.manager.StatisticsManager

class ProjectsListOpenProjectContent(
    private val project: ApplicationManagerModelProjectEntry,
    private val filter: String,
    private val clonedUrls: List<String>,
    private val openingState: MutableState<Boolean>,
    private val onProjectLaunching: () -> Unit,
    private val statisticsManager: StatisticsManager,
    private val applicationManager: ApplicationManager,
    private val onProjectLaunched: () -> Unit
) {

    @Composable
    operator fun invoke(isRecent: Boolean) {
        // Reading openingState.value here makes the row recompose when the flag changes; the same
        // MutableState also goes to the action, so both share one flag.
        Project(
            project,
            isRecent,
            openingState.value,
            ProjectsListOpenProjectAction(
                project,
                openingState,
                onProjectLaunching,
                statisticsManager,
                applicationManager,
                onProjectLaunched
            ),
            filter,
            isClonedFromSpace(clonedUrls, project)
        )
    }
}
