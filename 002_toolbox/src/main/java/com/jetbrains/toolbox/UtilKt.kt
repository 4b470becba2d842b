/*
 * Formats byte arrays as lowercase hex and byte counts as human-readable sizes in 1024 steps,
 * atomically updates state flows holding lists, and ends the process after a best-effort
 * statistics dump. The format patterns and unit labels come from a string array built at
 * initialization by splitting length-prefixed blobs and XOR-decoding each segment against a
 * seven-entry position table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.tinylog.kotlin.Logger
import kotlin.system.exitProcess

// Per-position XOR tables used to decode the encoded string blobs
private val STRING_TABLE = intArrayOf(103, 73, 64, 107, 79, 121, 66)
private val EXIT_TABLE = intArrayOf(71, 113, 86, 26, 78, 113, 50)

fun ByteArray?.toHex(): String {
  return this?.joinToString("") {
    // Masking with 0xff maps negative bytes to 0..255, so -1 becomes "ff" rather than a
    // sign-extended value.
    val hex = Integer.toHexString(it.toInt() and 0xff)
    if (hex.length == 2) hex else "0" + hex
  } ?: ""
}

private val strings = run {
  val array = Array(14) { "" }
  var index = 0

  // Both blocks fill one array in sequence, so the indexes used below depend on how many segments
  // the first block yields.
  for (s in decodeBlock("", '&'.code, 0x3f, 0x42, STRING_TABLE))
    array[index++] = s
  for (s in decodeBlock("", '\u0002'.code, 0x6a, 0x42, STRING_TABLE))
    array[index++] = s
  array
}

val APP_NAME = strings[6]

fun humanFileSize(bytes: Long, precision: Int = 0) = humanMemorySize(bytes.toDouble(), precision)

@JvmName("humanFileSizeOf")
fun Long.humanFileSize(precision: Int = 0) = humanFileSize(this, precision)

@JvmName("toHexOf")
fun toHex(bytes: ByteArray?): String = bytes.toHex()

fun humanMemorySize(volume: Long, precision: Int = 0, withUnit: Boolean = true): String =
  humanMemorySize(volume.toDouble(), precision, withUnit)

fun humanMemorySize(volume: Double, precision: Int = 0, withUnit: Boolean = true): String {
  var value = volume
  val units = if (withUnit) listOf(strings[2], strings[11], strings[5], strings[9]) else listOf("", "", "", "")
  units.forEach {
    // Stops at the first unit where the value is below 1024; for example, 1536 is divided once to
    // 1.5 and shown with the second label.
    if (value < 1024) return (strings[8] + precision + "").format(value) + it
    value /= 1024
  }
  // Values still at or above 1024 after four divisions use a separate pattern and a trailing
  // label.
  return (strings[12] + precision + "").format(value) + if (withUnit) strings[13] else ""
}


fun <T> MutableStateFlow<List<T>>.prepend(item: T): MutableStateFlow<List<T>> {
  while (true) {
    val value = this.value
    // Retries whenever another writer changed the list between the read and the write, so no
    // concurrent update is lost.
    if (this.compareAndSet(value, (listOf(item) + value))) break
  }

  return this
}

fun <T> MutableStateFlow<List<T>>.remove(predicate: (T) -> Boolean): MutableStateFlow<List<T>> {
  do {
    val value = this.value
    val list = value.filterNot(predicate)
  } while (!this.compareAndSet(value, (list)))
  return this
}

suspend fun exitGracefully(statisticsManager: StatisticsManager): Nothing =
  withContext(SupervisorJob() + Dispatchers.IO) {
    Logger.info(decodeBlock("", 'A'.code, 74, 0x32, EXIT_TABLE)[1])
    launch {
      try {
        statisticsManager.forcedDumpJBAnalytics()
      } catch (e: Throwable) {
        // failures are ignored, the process exits anyway
      }
    }
    // Gives the dump up to one second, then exits whether or not it has finished.
    delay(1000)
    exitProcess(0)
  }

// Splits a blob of length-prefixed segments and decodes each segment
private fun decodeBlock(blob: String, firstLength: Int, key: Int, mask: Int, table: IntArray): List<String> {
  val result = mutableListOf<String>()
  var length = firstLength
  var start = 0
  while (true) {
    result += decodeString(key, toXorChars(blob.substring(start, start + length), mask), table)
    val next = start + length
    if (next >= blob.length) break
    // After the first segment, each segment's length is the character just before it.
    length = blob[next].code
    start = next + 1
  }
  return result
}

private fun toXorChars(s: String, mask: Int): CharArray {
  val chars = s.toCharArray()
  // Only single-character segments get the extra mask.
  if (chars.size < 2) chars[0] = (chars[0].code xor mask).toChar()
  return chars
}

private fun decodeString(key: Int, chars: CharArray, table: IntArray): String {
  // The key is combined with a table entry that cycles every seven positions.
  for (i in chars.indices) chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
  return String(chars).intern()
}
