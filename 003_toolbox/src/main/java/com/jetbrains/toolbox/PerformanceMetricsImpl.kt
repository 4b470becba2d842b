/*
 * Samples system CPU load and JVM heap and non-heap memory usage into queues, then reduces those
 * samples to averages and maxima for analytics events and log lines. updatePerformanceData has to
 * run repeatedly before the dump and log methods have samples to report, and with no usable
 * samples both dump methods return null. Event keys, log text and the number format all come from
 * the companion's labels table, which its init block fills once when the class is initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.EventData
import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.util.Locale
import org.tinylog.kotlin.Logger

/**
 * Both monitors default to the platform MXBeans, and the cast is what exposes processCpuTime and
 * systemCpuLoad.
 */
class PerformanceMetricsImpl(private val cpuMonitor: OperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean, private val memoryMonitor: MemoryMXBean = ManagementFactory.getMemoryMXBean()) : PerformanceMetrics {

  private val myCpuValues: EvictingQueue<Double> = EvictingQueue(200)

  private val myHeapMemoryValues = EvictingQueue<MemoryUsage>()

  private val myNonHeapMemoryValues = EvictingQueue<MemoryUsage>()


  private fun averageCpu(): String {
    // NaN readings are dropped first; if none remain, average() of the empty list yields NaN,
    // which is then formatted.
    return myCpuValues.elements.filterNot(Double::isNaN).average().analyticsString()
  }

  private fun cpuTime(): String {
    // processCpuTime is in nanoseconds, so 2,500,000,000 becomes 2.5 seconds.
    return (cpuMonitor.processCpuTime / 1000000000.0).analyticsString()
  }

  private fun systemLoadAverage(): Double {
    return cpuMonitor.systemLoadAverage
  }

  private fun averageHeap(): String {
    return humanMemorySize(myHeapMemoryValues.elements.map { memoryUsage -> memoryUsage.used }.average())
  }

  private fun averageNonHeap(): String {
    return humanMemorySize(myNonHeapMemoryValues.elements.map { memoryUsage -> memoryUsage.used }.average())
  }

  override fun updatePerformanceData(cpuOnly: Boolean) {
    // The CPU sample is taken even when cpuOnly is true; only memory sampling is skipped.
    myCpuValues.push(cpuMonitor.systemCpuLoad)
    if (cpuOnly) return

    memoryMonitor.heapMemoryUsage?.let {
      myHeapMemoryValues.push(it)
    }

    memoryMonitor.nonHeapMemoryUsage?.let {
      myNonHeapMemoryValues.push(it)
    }
  }

  override fun dumpMemory(): EventData? {
    val result = mutableListOf<Pair<String, String>>()

    average(myHeapMemoryValues)?.let {
      result.add(labels[23] to humanMemorySize(it, withUnit = false))
    }

    average(myNonHeapMemoryValues)?.let {
      result.add(labels[12] to humanMemorySize(it, withUnit = false))
    }

    max(myHeapMemoryValues)?.let {
      result.add(labels[2] to humanMemorySize(it, withUnit = false))
    }

    max(myNonHeapMemoryValues)?.let {
      result.add(labels[7] to humanMemorySize(it, withUnit = false))
    }

    return if (result.isNotEmpty()) EventData(*result.toTypedArray()) else null
  }

  private fun max(queue: EvictingQueue<MemoryUsage>): Long? {
    // A max of -1 means undefined and is removed; null comes back when no defined max remains.
    return queue.elements.map { memoryUsage -> memoryUsage.max }.filterNot { long -> long == -1L }.maxOrNull()
  }

  override fun dumpCpuPerformance(): EventData? {
    val processTime = cpuMonitor.processCpuTime

    val result = mutableListOf<Pair<String, String>>()

    // NaN and -1.0 readings are both excluded, and takeIf turns the NaN of an empty list into null
    // so the key is left out.
    val averageCpu = myCpuValues.elements.filterNot(Double::isNaN).filterNot { it == -1.0 }.average().takeIf { !it.isNaN() }
    if (averageCpu != null) {
      result.add(labels[9] to averageCpu.analyticsString() + "")
    }

    // -1 means process CPU time is unsupported, so the entry is omitted.
    if (processTime != -1L) {
      result.add(labels[17] to (processTime / 1E9).analyticsString())
    }

    return if (result.isNotEmpty()) {
      EventData(*result.toTypedArray())
    }
    else
      null
  }

  private fun average(queue: EvictingQueue<MemoryUsage>): Double? {
    // An empty queue averages to NaN, which becomes null so dumpMemory skips that entry.
    return queue.elements.map { memoryUsage -> memoryUsage.used }.average().takeIf { !it.isNaN() }
  }

  override fun logMetrics() {
    val averageCpu = averageCpu()
    val cpuTime = cpuTime()
    val systemLoadAverage = systemLoadAverage()

    Logger.info((labels[20] + averageCpu + labels[16] + cpuTime + labels[18] + systemLoadAverage + labels[0]).trimIndent())

    val averageHeap = averageHeap()
    val averageNonHeap = averageNonHeap()

    Logger.info((labels[5] + averageHeap + labels[15] + averageNonHeap + labels[6]).trimIndent())

    if (myHeapMemoryValues.elements.isNotEmpty()) {
      if (myHeapMemoryValues.elements.isNotEmpty()) {
        // The first sample's max stands for the run here, whereas dumpMemory takes the largest
        // defined max.
        val heapMax = humanMemorySize(myHeapMemoryValues.elements[0].max)
        val nonHeapMax = humanMemorySize(myNonHeapMemoryValues.elements[0].max)

        Logger.info((labels[19] + heapMax + labels[1] + nonHeapMax + labels[13]).trimIndent())
      }
    }
  }

  private fun Double.analyticsString(): String {
    // Locale.ENGLISH keeps the decimal separator a dot whatever the default locale is.
    return String.format(Locale.ENGLISH, labels[10], this)
  }

  companion object {

    private fun stringToChars(charSequence: String): CharArray {
      val chars = charSequence.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x46).toChar()
      }
      return chars
    }

    private fun unmaskString(i: Int, chars: CharArray): String {

      for(j in chars.indices) {
        val c = chars[j]
        // The per-position key repeats every 7 chars, and the caller's i is xored in as well, so
        // each table uses a different i.
        val n: Int = when (j % 7) {
          0 -> 7
          1 -> 123
          2 -> 77
          3 -> 34
          4 -> 62
          5 -> 86
          else -> 70
        }
        chars[j] = (i xor n xor c.code).toChar()
      }

      // intern() returns the pooled instance for equal text.
      return String(chars).intern()
    }

    private val labels: Array<String> = Array(24) { "" }

    // Decodes the masked string table used for log and analytics keys; each chunk's length is stored in the char before it.
    init {
      var n = 0
      var str = ""
      var l = str.length
      var len = 7
      var i = -1
      while (true) {
        // ++i steps past the length char before the substring bounds are computed, so the first
        // chunk spans 0 until 7, the char at 7 holds the next length, and the next chunk starts at
        // 8.
        labels.set(n++, unmaskString(119, stringToChars(str.substring(++i, i + len))))
        i += len
        if (i < l) {
          len = str[i].code
          continue
        }
        break
      }
      str = ""
      l = str.length
      len = '.'.code
      i = -1
      while (true) {
        // The second table continues filling labels from the index where the first stopped, with
        // 123 as its xor value.
        labels.set(n++, unmaskString(123, stringToChars(str.substring(++i, i + len))))
        i += len
        if (i < l) {
          len = str[i].code
          continue
        }
        break
      }
    }
  }
}
