/*
 * Starts the application and returns its service API. When the object is first used, it decodes a
 * table of 39 strings, and every later key and value comes from that table. startToolbox then
 * configures tinylog from the table and the parsed command line, logs the runtime, the executable
 * path and the environment, and creates the services. Log cleanup runs on a background coroutine
 * while the services are created. Any failure during startup is reported and yields null instead
 * of propagating.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.cleanupLogsFolder
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

object ToolboxEntry {

  /**
   * Written only through setFlowMarker, which init and the background coroutine in startToolbox
   * both call, and read through getFlowMarker.
   */
  private var flowMarkerValue: String? = null

  // encoded string table, filled once when the object is initialized
  private val strings: Array<String>

  /**
   * Both decodeBlob calls chain through count, the second starting where the first stopped, so
   * together they must fill all 39 slots before the unchecked cast treats the array as holding no
   * nulls.
   */
  init {
    setFlowMarker("")
    val table = arrayOfNulls<String>(39)
    var count = decodeBlob("", 14, 126, table, 0)
    count = decodeBlob("", 29, 66, table, count)
    @Suppress("UNCHECKED_CAST")
    strings = table as Array<String>
  }

  /**
   * Null means a failed start: either service creation threw (logged through tinylog) or anything
   * else threw (stack trace printed).
   */
  @JvmStatic()
  fun startToolbox(args: Array<String>): AppNativeApi? {
    return try {
      val line = CommandLine(args)

      val cefPath = "${System.getProperty(strings[33])}${strings[4]}"
      val presetValue = strings[13]

      Configuration.set(strings[17], strings[15])
      Configuration.set(strings[14], if (line.isDebug) strings[23] else strings[25])
      Configuration.set(strings[36], presetValue)
      Configuration.set(strings[12], cefPath)
      Configuration.set(strings[8], logsDirectory.div(strings[2]).absolutePath)
      Configuration.set(strings[31], strings[9])
      Configuration.set(strings[0], strings[29])

      //uncaught exception handler
      Thread.setDefaultUncaughtExceptionHandler { _, e -> Logger.error(e) }

      // Debug mode adds three settings on top of the common ones, one of them reusing cefPath.
      if (line.isDebug) {
        Configuration.set(strings[30], strings[3])
        Configuration.set(strings[19], cefPath)
        Configuration.set(strings[5], strings[6])
      }

      Logger.info(strings[1])
      Logger.info("${Build.applicationFullNameVersionBuildDate}${strings[22]}")

      val jreHome = System.getProperty(strings[28])
      // Guarded on its own so that a failure leaves the VM name empty rather than aborting
      // startup.
      val vmName =
        try {
          System.getProperty(strings[11])
        }
        catch (t : Throwable){
          ""
        }

      Logger.info(strings[38] + jreHome + strings[18] + vmName)
      val appFile = OS.applicationExecutable
      Logger.info(strings[20] + appFile.absolutePath)
      Logger.info(strings[37])

      val regex = Regex(strings[26], RegexOption.IGNORE_CASE)
      try {
        // Variables are logged in name order, and a name matching the case-insensitive pattern is
        // logged without its value.
        System.getenv().toSortedMap().forEach { (key, value) ->
          if (regex.containsMatchIn(key)) {
            Logger.info("${strings[27]}$key${strings[24]}")
          }
          else {
            Logger.info("$key${strings[21]}$value")
          }
        }
      }
      catch (e: Throwable) {
        Logger.error(e)
      }

      Logger.info(strings[16])

      // startToolbox does not wait for this coroutine, so it runs alongside service creation.
      GlobalScope.launch {
        //clean up the logs folder
        cleanupLogsFolder(logsDirectory)

        if (!ApplicationManagerImpl.isFlowMarked()){
          setFlowMarker("")
        }
      }

      val api =
        try {
          createToolboxServices(line)
        }
        catch (e: Throwable) {
          Logger.error(e, "${strings[7]}${e.message}")
          // Returns from startToolbox itself, skipping the success log below.
          return null
        }
      Logger.info(strings[32])
      api
    }
    catch (e: Throwable) {
      e.printStackTrace()
      null
    }
  }

  @JvmStatic
  fun setFlowMarker(value: String?) {
    flowMarkerValue = value
  }

  @JvmStatic
  fun getFlowMarker(): String? = flowMarkerValue

  // a blob is a run of segments; every segment after the first is preceded by a char holding its length
  private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    // Example: with firstLength 3, the blob "abc" followed by char code 2 and "de" yields the
    // segments "abc" and "de" and returns start + 2.
    var count = start
    var length = firstLength
    var index = 0
    while (true) {
      table[count++] = decrypt(key, toKeyChars(blob.substring(index, index + length)))
      index += length
      if (index >= blob.length) {
        return count
      }
      length = blob[index].code
      index++
    }
  }

  private fun toKeyChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // A one-character segment gets an extra XOR with 0x3e before decryption.
      chars[0] = (chars[0].code xor 0x3e).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask repeats every 7 positions, so with key 14, positions 0 and 7 are both XORed with
      // 14 xor 50 = 60.
      val mask = when (index % 7) {
        0 -> 50
        1 -> 81
        2 -> 62
        3 -> 27
        4 -> 113
        5 -> 73
        else -> 62
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning returns the pooled instance, so equal decoded strings share one object.
    return String(chars).intern()
  }

}
