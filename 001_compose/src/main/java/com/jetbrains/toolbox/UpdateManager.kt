package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/** The updates of this application, as the UI reads and starts them. */
interface UpdateManager {
    /** What is known of the next update of this application. */
    val status: StateFlow<UpdateInfo>

    /** Installs the available update of this application; [automatic] when no user asked for it. */
    suspend fun update(automatic: Boolean)
}
