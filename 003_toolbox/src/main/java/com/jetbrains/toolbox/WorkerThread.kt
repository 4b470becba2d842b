/*
 * Starts a suspending block as a fire-and-forget coroutine on Dispatchers.Default, tied to no
 * caller scope.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

object WorkerThread {

  fun runInThread(block: suspend () -> Unit) {
    GlobalScope.launch(Dispatchers.Default) {
      // Any Throwable the block throws is logged as a warning and swallowed, so the caller gets
      // neither a result nor an error.
      try {
        block()
      } catch (t: Throwable) {
        Logger.warn(t, "\"fbo")
      }
    }
  }
}
