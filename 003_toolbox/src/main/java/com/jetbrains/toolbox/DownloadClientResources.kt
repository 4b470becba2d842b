package com.jetbrains.toolbox

import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.ConnectionPool

// Every DownloadSessionImpl builds its own OkHttp client; they share these connections and threads.

val connectionPool = ConnectionPool()

private val downloadThreadCount = AtomicInteger()

val executorService: ExecutorService = ThreadPoolExecutor(0, Int.MAX_VALUE, 60, TimeUnit.SECONDS, SynchronousQueue()) { runnable ->
    Thread(runnable, "download-${downloadThreadCount.incrementAndGet()}").apply { isDaemon = true }
}
