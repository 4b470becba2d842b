package com.jetbrains.toolbox

import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import org.tinylog.kotlin.Logger

/** Logs the failures of coroutines that nobody awaits, instead of letting them reach the thread. */
val loggingCoroutineExceptionHandler = CoroutineExceptionHandler { _, e -> Logger.error(e) }

/** The logs directory ([LogsDirectory]) under the name most callers use. */
val logsDirectory: File
    get() = LogsDirectory
