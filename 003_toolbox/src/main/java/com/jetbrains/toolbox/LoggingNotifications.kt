/*
 * Implements Notifications by writing info messages to the log at info level and error messages at
 * error level, while update counts and progress are discarded.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class LoggingNotifications : Notifications {
    override suspend fun showInfoMessage(message: String) {
        Logger.info(message)
    }

    override suspend fun showErrorMessage(message: String) {
        Logger.error(message)
    }

    override fun setUpdatesCount(count: Long) {
        // no op
    }

    override fun setProgress(progress: ProgressData) {
        // no op
    }
}
