/*
 * Tracks running actions so that at most one runs per key, built from an application type and a
 * channel id, and offers a global lock that turns away all new actions. Each subscribe overload
 * builds a key and hands off to startTask, which stores the progress in a concurrent map, emits
 * the key on the pending-changed signal and starts an IO coroutine. That coroutine waits for the
 * progress to finish, then removes the entry and emits the key again.
 * waitNoPendingActionsAndLockAll polls until the map is empty, then holds the lock while its block
 * runs.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationPendingActions(private val progressManager: ProgressManager) {

  /**
   * SupervisorJob keeps one failing watcher coroutine from cancelling the others in this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler)

  /**
   * Emits a task key each time an entry is added to or removed from myPending.
   */
  private val emitOnPendingProgressChanged = Signal<String>()

  val onPendingProgressChanged: Slot<String>
    get() = emitOnPendingProgressChanged.slot

  /**
   * While true, startTask returns null for every request.
   */
  private val myGlobalLock = AtomicBoolean(false)

  /**
   * Maps a task key to its running progress; an entry lives until that progress finishes.
   */
  private val myPending = ConcurrentHashMap<String, ActionProgress>()

  /**
   * Checks once per second; the lock is cleared in finally, so it is released even if block
   * throws.
   */
  suspend fun waitNoPendingActionsAndLockAll(block: suspend () -> Unit) {
    while (true) {
      if (myPending.isEmpty()) {
        myGlobalLock.set(true)
        break
      }
      delay(1000)
    }
    try {
      block()
    } finally {
      myGlobalLock.set(false)
    }
  }

  /**
   * Uses one fixed key, so a second update-all is refused while the first is registered.
   */
  suspend fun subscribeUpdateAll(progress: ActionProgress): ActionProgress? = startTask(strings[10], progress)

  /**
   * Returns null when nothing is registered under the item's key.
   */
  fun isUnderProgress(item: LocalFeedItem): ActionProgress? {
    return myPending[key(item)]
  }

  suspend fun subscribe(item: LocalFeedItem, message: String, type: ActionProgress.ProgressType, cancelable: Boolean = true): ActionProgress? {
    val action = item.installDir
    Logger.debug(strings[8] + message + strings[13] + action)
    val progress = progressManager.createProgress(message, type, cancelable)
    val subscribe = startTask(key(item), progress)
    // The progress was created here, so it is closed on refusal; the caller gets null.
    if (subscribe == null) progress.close()
    return subscribe
  }

  /**
   * The caller owns the progress and it is not closed on refusal.
   */
  suspend fun subscribe(item: LocalFeedItem, progress: ActionProgress): ActionProgress? {
    return startTask(key(item), progress)
  }

  suspend fun subscribe(item: InstallItem, channel: LocalChannel, progress: ActionProgress): ActionProgress? {
    return startTask(key(item, channel), progress)
  }

  /**
   * Two items with the same application type and channel id share one slot.
   */
  private fun key(item: LocalFeedItem): String {
    return strings[4] + item.feedItem.applicationType + strings[3] + item.channelId
  }

  private fun key(item: InstallItem, channel: LocalChannel): String {
    return strings[14] + item.remoteItem.applicationType + strings[6] + channel.channelId
  }

  /**
   * Returns null when locked or when the key is taken, otherwise the same progress it was given.
   */
  private suspend fun startTask(taskId: String, progress: ActionProgress): ActionProgress? {
    if (myGlobalLock.get()) {
      Logger.warn(strings[11])
      return null
    }
    if (myPending.containsKey(taskId)) {
      val progressJob = myPending[taskId]
      val message = progressJob?.state?.value?.title
      Logger.warn(strings[5] + taskId + strings[1] + message + strings[0])
      return null
    }
    scope.launch {
      progress.awaitFinish()
      myPending.remove(taskId)
      emitOnPendingProgressChanged(taskId)
    }
    // Emitting after the insert lets listeners see the new entry.
    myPending[taskId] = progress
    emitOnPendingProgressChanged(taskId)
    return progress
  }

  private companion object {
    // Encoded string table, decoded once when the class is loaded
    private val strings: Array<String> = decodeTable()

    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(15)
      var count = 0
      var source = ""
      var length = source.length
      var chunk = 11
      var pos = -1
      var key = 39
      var second = false
      while (true) {
        pos++
        table[count++] = decode(key, toKeyChars(source.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          // The character after a chunk gives the length of the next chunk.
          chunk = source[pos].code
          continue
        }
        if (second) break
        source = ""
        length = source.length
        chunk = 5
        pos = -1
        key = 114
        second = true
      }
      return table as Array<String>
    }

    private fun toKeyChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x51).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 69
          1 -> 11
          2 -> 125
          3 -> 8
          4 -> 59
          5 -> 112
          else -> 81
        }
        // Each character is XORed with the key combined with a mask picked by its index modulo 7.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
