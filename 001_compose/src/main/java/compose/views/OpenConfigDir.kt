package compose.views

import com.jetbrains.toolbox.OSIntegrationManager

/**
 * Suspends while the OS integration manager opens the given config directory path.
 */
internal suspend fun openConfigDir(osIntegrationManager: OSIntegrationManager, configDir: String) {
    osIntegrationManager.openPath(configDir)
}
