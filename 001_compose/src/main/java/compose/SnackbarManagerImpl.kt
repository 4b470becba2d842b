package compose

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * Shows the in-app notifications in the snackbar host of the window that is open now ([connect]).
 */
class SnackbarManagerImpl(private val statisticsManager: StatisticsManager) : SnackbarManager {
    @Volatile
    private var hostState: SnackbarHostState? = null

    /** Shows the following snackbars in [state] (the window's scaffold). */
    fun connect(state: SnackbarHostState) {
        hostState = state
    }

    /**
     * Shows [info] and waits until it is gone: true when its action was clicked, false when it was dismissed,
     * null when no window is open to show it.
     */
    override suspend fun showSnackbar(info: SnackbarInfo): Boolean? {
        val state = hostState ?: return null
        val duration = when (info.duration) {
            InAppNotificationDuration.Short -> SnackbarDuration.Short
            InAppNotificationDuration.Long -> SnackbarDuration.Long
            InAppNotificationDuration.Indefinite -> SnackbarDuration.Indefinite
        }
        val result = withContext(Dispatchers.Swing) {
            state.showSnackbar(info.legacyMessage, info.legacyActionLabel, duration)
        }
        return result == SnackbarResult.ActionPerformed
    }
}
