package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.SnackbarInfo

/** Shows in-app notifications in the window. */
interface SnackbarManager {
    /** Shows [info] and waits: true when its action was chosen, false when dismissed, null when no window shows it. */
    suspend fun showSnackbar(info: SnackbarInfo): Boolean?
}
