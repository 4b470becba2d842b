package com.jetbrains.toolbox

/** Why the list of local projects is searched again. */
enum class ProjectsUpdateReason {
    NO_REASON,
    LOCAL_ENTRIES_CHANGED,
    REMOTE_ENTRIES_CHANGED,
    LOCAL_AND_REMOTE_ENTRIES_CHANGED,
    FORCED_UPDATE,
    FILE_CHANGED,
    PROJECTS_SETTINGS_CHANGED,
}
