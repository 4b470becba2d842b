package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.update

internal suspend fun ApplicationManagerImpl.onSettingsChanged(
    newSettings: SelfSettings,
    oldSettings: SelfSettings
) {
    if ((oldSettings.jba.active != newSettings.jba.active)) {
        storageManager.storage.update {
            it.copy(lastUpdateTime = 0L)
        }
        scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
    }
    // the global switch sets every installed tool's own automatic update, which is what the auto update reads
    if (oldSettings.tools.updateAllAutomatically != newSettings.tools.updateAllAutomatically) {
        setAutoUpdateAllTools(newSettings.tools.updateAllAutomatically)
    }
    // the tools have moved with the install directory (the local feed's onSettingsChange ran first): their OS links follow
    if (getApplicationInstallDirectory(oldSettings) != getApplicationInstallDirectory(newSettings)) {
        bulkUpdateOSLinks()
    }
}
