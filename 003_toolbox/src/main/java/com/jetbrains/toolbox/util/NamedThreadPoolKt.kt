@file:JvmName("NamedThreadPoolKt")

package com.jetbrains.toolbox.util

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Creates a [ThreadPoolExecutor]. Idle threads may be kept for 30 seconds.
 * The pool creates at most [maximumPoolSize] threads.
 *
 * @param prefix threads will have this name prefix.
 * @return the thread pool.
 */
fun namedThreadPool(prefix: String, maximumPoolSize: Int, threadPriority: Int = Thread.NORM_PRIORITY): ThreadPoolExecutor {
    val threadFactory = object : ThreadFactory {
        val count = AtomicInteger()

        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r, "$prefix ${count.getAndIncrement()}")
            thread.isDaemon = true// daemon won't stop the app from shutting down.
            thread.priority = threadPriority
            return thread
        }
    }

    return ThreadPoolExecutor(0, maximumPoolSize, 30, TimeUnit.SECONDS, SynchronousQueue(), threadFactory)
}
