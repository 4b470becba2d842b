package com.jetbrains.toolbox

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Creates the progresses of the program's actions; each gets an id of its own, which the statistics
 * events carry (see [ActionProgress.idForFUS]).
 */
class ProgressManager {
    private val session = UUID.randomUUID().toString().substringBefore('-')
    private val counter = AtomicLong()

    fun createProgress(message: String, type: ActionProgress.ProgressType, cancellable: Boolean = false): ActionProgress =
        ActionProgress("$session-${counter.incrementAndGet()}", message, type, cancellable)
}
