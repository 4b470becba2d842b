/*
 * Keeps at most capacity of the most recently pushed values and drops the oldest once full; a lock
 * serializes the pushes.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class EvictingQueue<T>(private val capacity: Int = 50) {
  private val lock = ReentrantLock()

  val elements: MutableList<T> = mutableListOf()

  fun push(value: T): Boolean {
    lock.withLock {
      return if (elements.size < capacity) {
        elements.add(value)
      }
      else {
        // The head is the oldest, so with capacity 3 the list a,b,c becomes b,c,d after pushing d.
        elements.removeAt(0)
        elements.add(value)
      }
    }
  }
}
