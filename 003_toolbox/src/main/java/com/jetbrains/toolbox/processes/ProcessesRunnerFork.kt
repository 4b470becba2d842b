/*
 * Launches an external program without waiting for it to finish. When administrator mode is
 * requested, the launch is handed to Win32Integration, which is Windows only; otherwise a
 * ProcessBuilder sends stdout and stderr to timestamped files in the logs directory. After the
 * start, stdin is closed and the pid is polled every 100 ms for about five seconds. Polling ends
 * when, on Windows, the process shows a visible window, or when the pid is gone. Log and error
 * texts come from a table that is filled once when the object initializes.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.Win32Integration
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.logsDirectory
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

object ProcessesRunnerFork {
  /**
   * Filled by decodeStrings, which has 26 slots, so every index used below must stay under 26.
   */
  private val stringTable: Array<String> = decodeStrings()

  /**
   * The process counts as alive when a short wait for its pid fails.
   */
  private fun pidExists(pid: Long) =
    runCatching {
      Processes.waitForPid(Pid(pid), 1, false)
    }.isFailure

  fun forkProcessNoWait(path: File, arguments: List<String>, workingDir: File?, additionalEnvironment: Map<String, String>,
                        runAs: Processes.RunAsMode) {
    // Read once before polling; when it is non-null, the loop ends after its first sleep.
    val tag = ProcessesRunnerBlocking.flowFlags
    Logger.info(stringTable[2] + path + stringTable[25] + arguments.joinToString(""))
    // Elevated runs use the executable's parent folder when no working directory is given, and
    // return without any polling.
    if (runAs == Processes.RunAsMode.RunAsAdministrator) {
      if (!OS.isWindows()) {
        errorResult(stringTable[15])
      }
      Logger.debug(stringTable[12] + path + " " + arguments + stringTable[0] + workingDir)
      Win32Integration.runProcessElevated(path, arguments, workingDir ?: path.parentFile)
      return
    }
    val builder = ProcessBuilder()
    ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)
    builder.command(path.path, *arguments.toTypedArray<String>())
    builder.directory(workingDir)
    val name = path.parentFile.name
    val fileName = name ?: stringTable[23]
    // Builds a local timestamp in the pattern yyyyMMdd-HHmmss, so each launch gets its own log
    // file name.
    val format = LocalDateTime.now().format(DateTimeFormatterBuilder().appendValue(ChronoField.YEAR, 4)
      .appendValue(ChronoField.MONTH_OF_YEAR, 2).appendValue(ChronoField.DAY_OF_MONTH, 2)
      .appendLiteral('-').appendValue(ChronoField.HOUR_OF_DAY, 2)
      .appendValue(ChronoField.MINUTE_OF_HOUR, 2).appendValue(ChronoField.SECOND_OF_MINUTE, 2)
      .toFormatter())
    val logsDir = logsDirectory
    logsDir.mkdirs()
    // The log base name is the parent directory name plus the timestamp; the two redirects below
    // add different suffixes to it.
    val logs = div(logsDir, "" + fileName + "" + format + "")
    builder.redirectOutput(File(logs.path + stringTable[4]))
    builder.redirectError(File(logs.path + stringTable[19]))
    builder.redirectInput(ProcessBuilder.Redirect.PIPE)
    val process = try {
      builder.start()
    } catch (e: Throwable) {
      Logger.error(e, stringTable[18] + path + stringTable[5] + arguments + stringTable[8] + e.message)
      errorResult(stringTable[24])
    }
    // Closing the piped stdin right after start gives the child end-of-input at once, so reads
    // from stdin cannot block it.
    process.outputStream.close()
    val pid = process.pid()
    Logger.info(stringTable[22] + path + stringTable[6] + arguments + stringTable[21] + pid)
    // Wait until the process shows a window or disappears, or the timeout runs out
    var expectedStartTimeout = 5000L
    // With 5000 ms in 100 ms steps, the counter reaches 0 after 50 sleeps and goes negative after
    // the 51st, so there are at most 51 checks.
    while (true) {
      if (expectedStartTimeout < 0) {
        break
      }
      if (OS.isWindows() && Win32Integration.processHasAtLeastOneVisibleWindow(pid)) {
        Logger.debug(stringTable[14] + pid)
        return
      }
      if (!pidExists(pid)) {
        Logger.warn(stringTable[1] + expectedStartTimeout + stringTable[16] + pid)
        return
      }
      val timeBetweenAttemptsMs = 100L
      Thread.sleep(timeBetweenAttemptsMs)
      expectedStartTimeout -= timeBetweenAttemptsMs
      if (tag != null) {
        break
      }
    }
    // Reached only by timeout or through the flag break; the warning is logged only on Windows,
    // where window detection applies.
    if (OS.isWindows()) {
      Logger.warn(stringTable[13] + expectedStartTimeout + stringTable[7] + pid)
    }
  }

  /**
   * Reads chunks from a source string, where the character after each chunk gives the next chunk's
   * length. When one source runs out, it switches once to a second source, with a new key and a
   * first chunk length of 23. The final cast assumes all 26 slots were filled.
   */
  private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(26)
    var count = 0
    var source = ""
    var length = source.length
    var chunkLength = 4
    var index = -1
    var key = 86
    var secondSource = false
    while (true) {
      index++
      decoded[count++] = decode(key, prepareChars(source.substring(index, index + chunkLength)))
      index += chunkLength
      if (index < length) {
        chunkLength = source[index].code
        continue
      }
      if (secondSource) {
        break
      }
      source = ""
      length = source.length
      chunkLength = 0x17
      index = -1
      key = 5
      secondSource = true
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      // Single-character chunks get an extra xor before the shared decode step.
      chars[0] = (chars[0].code xor 0x62).toChar()
    }
    return chars
  }

  /**
   * Each character is xored with the key combined with a mask that repeats every seven positions;
   * the result is interned.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 14
        1 -> 102
        2 -> 99
        3 -> 60
        4 -> 119
        5 -> 109
        else -> 98
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
