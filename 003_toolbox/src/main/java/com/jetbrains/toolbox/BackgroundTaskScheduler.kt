/*
 * Runs registered suspend tasks in the background once an hour on the IO dispatcher. The init
 * block starts a loop that waits an hour, takes the mutex and starts each task in its own
 * coroutine. schedule adds a task under the same mutex, so the list never changes while it is
 * being walked.
 */
package com.jetbrains.toolbox

import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.CoroutineContext

class BackgroundTaskScheduler : CoroutineScope {
    private val mutex = Mutex()
    /**
     * Only read or changed while holding mutex.
     */
    private val tasks = mutableListOf<suspend () -> Unit>()

    init {
        // Every hour, launch each registered task in its own coroutine
        launch {
            while (true) {
                delay(Duration.ofHours(1).toMillis())
                mutex.withLock {
                    for (task in tasks) {
                        // Each task runs in a separate coroutine, so a slow task does not delay
                        // the others.
                        launch {
                            task()
                        }
                    }
                }
            }
        }
    }

    /**
     * Registration happens in a launched coroutine, so a task may not be in the list yet when this
     * returns.
     */
    fun schedule(task: suspend () -> Unit) {
        launch {
            mutex.withLock {
                tasks.add(task)
            }
        }
    }

    /**
     * Each read builds a new Job with the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = Job() + Dispatchers.IO
}
