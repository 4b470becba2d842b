/*
 * Builds one project row by passing Project the project, the selection flag, the opening flag, the
 * filter text and the result of isClonedFromSpace for the cloned URLs. Opening is handed to a
 * ProjectsListOpenProjectAction that holds the opening state, the statistics and application
 * managers and the launching and launched callbacks. Because openingState.value is read here, the
 * row recomposes whenever that state changes.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.manager.StatisticsManager

@Composable
internal fun projectsListProjectRow(
    project: ApplicationManagerModelProjectEntry,
    filterValue: String,
    clonedUrls: List<String>,
    openingState: MutableState<Boolean>,
    onProjectLaunching: () -> Unit,
    statisticsManager: StatisticsManager,
    applicationManager: ApplicationManager,
    onProjectLaunched: () -> Unit,
    isSelected: Boolean,
) {
    Project(
        project,
        isSelected,
        openingState.value,
        ProjectsListOpenProjectAction(
            project = project,
            openingState = openingState,
            onProjectLaunching = onProjectLaunching,
            statisticsManager = statisticsManager,
            applicationManager = applicationManager,
            onProjectLaunched = onProjectLaunched
        ),
        filterValue,
        isClonedFromSpace(clonedUrls, project),
    )
}
