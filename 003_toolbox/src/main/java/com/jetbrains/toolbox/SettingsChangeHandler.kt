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
}
