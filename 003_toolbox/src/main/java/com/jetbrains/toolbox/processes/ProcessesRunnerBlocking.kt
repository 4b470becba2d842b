/*
 * Runs an external program with a byte array as its standard input, streams its standard output
 * and error as decoded text to two callbacks, waits for it to finish and hands a non-zero exit
 * code to errorResult. executeProcessWithInputAndWait starts the process and then three daemon
 * threads through thread: one writes the input and two are readThread loops, whose callbacks are
 * wrapped by safeHandler. After the wait it must interrupt and join those threads, so no reader
 * outlives the call. The non-null state of flowFlags is shared by all these paths, and the message
 * fragments come from packed tables decoded once when the object is initialized.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.errorResult
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

@Suppress("unused")
object ProcessesRunnerBlocking {
  // Normally null; a non-null value makes the loops below take their early exits.
  @JvmStatic
  var flowFlags: IntArray? = null

  /**
   * Built from two packed groups joined in order, so indices into the array cover both groups; the
   * fragments are used in the messages of thread and executeProcessWithInputAndWait.
   */
  private val decodedStrings: Array<String> = run {
    val mask = intArrayOf(21, 9, 82, 55, 27, 76, 78)
    (unpackStrings("", 6, 126, mask) + unpackStrings("", 4, 125, mask)).toTypedArray()
  }

  /**
   * Fragments read only by safeHandler.
   */
  private val safeHandlerStrings: Array<String> = run {
    val mask = intArrayOf(49, 96, 2, 123, 116, 79, 123)
    (unpackStrings("", 3, 56, mask) + unpackStrings("", 25, 53, mask)).toTypedArray()
  }

  /**
   * Fragments read only by the failure message in thread.
   */
  private val threadStrings: Array<String> =
    unpackStrings("", 2, 91, intArrayOf(13, 66, 88, 8, 85, 38, 103)).toTypedArray()

  // Each packed chunk after the first is preceded by a character holding its length.
  private fun unpackStrings(packed: String, firstLength: Int, key: Int, mask: IntArray): List<String> {
    val result = ArrayList<String>()
    var length = firstLength
    // Starting at -1 lets the increment at the top of the loop reach 0 for the first chunk, which
    // has no length character; for later chunks the same increment steps past the length
    // character. For example, firstLength 3 on "abc" + char(2) + "de" gives "abc", reads length 2
    // at index 3, then takes "de" and stops at index 6.
    var index = -1
    while (true) {
      index++
      result.add(decodeChunk(packed.substring(index, index + length), key, mask))
      index += length
      if (index >= packed.length) {
        break
      }
      length = packed[index].code
    }
    return result
  }

  private fun decodeChunk(chunk: String, key: Int, mask: IntArray): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      // A one-character chunk gets an extra XOR with mask[6] on top of the per-position pass
      // below.
      chars[0] = (chars[0].code xor mask[6]).toChar()
    }
    for (index in chars.indices) {
      // The mask repeats every seven positions, so position 8 uses mask[1]; XOR is its own
      // inverse, so the same key and mask map the result back.
      chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
    }
    // Interning makes equal fragments share one String instance.
    return String(chars).intern()
  }

  /**
   * The caller blocks until the new daemon thread has really begun running. Exceptions from action
   * are logged, except InterruptedException, and never reach the caller.
   */
  private fun thread(processName: String, threadName: String, action: () -> Unit): Thread {
    val readerStarted = Semaphore(0)
    val handleIOThread = thread(name = "$processName$threadName", isDaemon = true) {
      try {
        readerStarted.release()
        action()
      }
      catch (e: Throwable) {
        if (e !is InterruptedException) {
          Logger.error(e, "${threadStrings[2]}$processName${threadStrings[0]}$threadName${threadStrings[1]}${e.message}")
        }
      }
    }
    try {
      readerStarted.acquire()
    }
    catch (e: InterruptedException) {
      Logger.warn(e, "${decodedStrings[7]}$processName${decodedStrings[5]}${e.message}")
      // If the caller is interrupted while it waits, the new thread is interrupted and is still
      // returned.
      handleIOThread.interrupt()
    }
    return handleIOThread
  }

  /**
   * Reads one stream of the process in two phases. First it polls while the process is alive, then
   * it drains whatever is left. Bytes go through ProcessOutputDecoder to callback.
   */
  private fun readThread(charset: Charset,
                         processName: String,
                         threadName: String,
                         process: Process,
                         processStream: (Process) -> InputStream,
                         callback: (String) -> Unit): Thread =
    thread(processName, threadName) {
      val outputBuffer = CharBuffer.allocate(CHAR_BUFFER_SIZE)
      val bufferDecoder = ProcessOutputDecoder(charset, outputBuffer, callback)
      val happyToEnd = flowFlags != null
      val bytesBuffer = ByteBuffer.allocate(BYTES_BUFFER_SIZE)
      processStream(process).use { input ->
        try {
          // Counts empty polls in a row; each poll waits up to 100 ms, but waitFor returns early
          // once the process exits.
          var idleDetection = 0
          while (process.isAlive && !Thread.currentThread().isInterrupted) {
            when (input.readAvailableByteBuffer(bytesBuffer)) {
              ReadResult.NOT_AVAILABLE -> {
                idleDetection++
                process.waitFor(100, TimeUnit.MILLISECONDS)
                if (happyToEnd) {
                  ApplicationManagerImpl.setFlowFlag(!ApplicationManagerImpl.getFlowFlag())
                  idleDetection = 0
                  bufferDecoder.decode(bytesBuffer)
                  //Note. No break here. If process not alive we wanna be sure that output stream doesn't have remaining data.
                }
              }
              ReadResult.NEW_DATA_ARRIVED -> {
                idleDetection = 0
                bufferDecoder.decode(bytesBuffer)
              }
              else -> {
              }
            }
            // Six empty polls in a row reset the count and call force on the decoder; when
            // flowFlags is set, polling stops here.
            if (idleDetection > 5) {
              idleDetection = 0
              bufferDecoder.force()
              if (happyToEnd) {
                break
              }
            }
          }

          // Each pass uses blocking reads until the buffer is full or read returns 0 or -1, and
          // decodes what it got. A pass that reads nothing ends the drain. For example, 10 bytes
          // followed by end of stream are decoded, and the next pass reads -1 and stops.
          drain@ while (true) {
            var totalRead = 0
            while (true) {
              val read =
                input.read(bytesBuffer.array(), bytesBuffer.arrayOffset() + bytesBuffer.position(), bytesBuffer.remaining())
              if (read > 0) {
                totalRead += read
                bytesBuffer.position(bytesBuffer.position() + read)
                Thread.yield()
                if (bytesBuffer.hasRemaining()) {
                  continue
                }
              }
              val result = if (totalRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
              if (result == ReadResult.NOT_AVAILABLE) {
                break@drain
              }
              bufferDecoder.decode(bytesBuffer)
              if (happyToEnd) {
                break@drain
              }
              break
            }
          }
        }
        finally {
          // Runs even if a read throws, so the decoder always gets its final call with the bytes
          // still in bytesBuffer.
          bufferDecoder.end(bytesBuffer)
        }
      }
    }

  /**
   * Logs each line of a chunk at debug level, then calls anotherHandler. Any exception from the
   * handler is logged rather than thrown, so a failing callback does not end the reader thread.
   */
  private fun safeHandler(processName: String, threadName: String, anotherHandler: (String) -> Unit): (String) -> Unit {
    return { content: String ->
      val allowEndEarlier = flowFlags != null
      for (line in content.lineSequence()) {
        Logger.debug("$processName${safeHandlerStrings[4]}$threadName${safeHandlerStrings[0]}$line")
        if (allowEndEarlier) break
      }
      val contentRefHandling = "${safeHandlerStrings[1]}$processName${safeHandlerStrings[3]}"
      try {
        anotherHandler(content)
      }
      catch (e: Throwable) {
        Logger.error(e, contentRefHandling + e.message)
      }
    }
  }

  /**
   * getAndIncrement gives concurrent calls distinct numbers for their processName.
   */
  private val processCounter = AtomicLong(42)

  fun executeProcessWithInputAndWait(
    path: File,
    arguments: List<String>,
    workingDir: File?,
    input: ByteArray,
    additionalEnvironment: Map<String, String>,
    timeout: Long,
    onOutput: (String) -> Unit = {},
    onError: (String) -> Unit = {}
  ) {
    val havingGoodSystemHealth = flowFlags != null
    Logger.info("${decodedStrings[17]}$path${decodedStrings[12]}${arguments.joinToString("")}")
    val pb = ProcessBuilder()
    // additionalEnvironment is applied through ProcessRunnerEnvironment before the directory and
    // command are set.
    ProcessRunnerEnvironment.prepareUserEnvironment(pb, additionalEnvironment)
    workingDir?.let { pb.directory(it) }
    pb.redirectError(ProcessBuilder.Redirect.PIPE)
    pb.redirectInput(ProcessBuilder.Redirect.PIPE)
    pb.redirectOutput(ProcessBuilder.Redirect.PIPE)
    // Standard error stays separate from standard output, so each stream gets its own reader and
    // callback.
    pb.redirectErrorStream(false)
    pb.command(listOf(path.path) + arguments)
    val process = try {
      pb.start()
    }
    catch (e: Throwable) {
      Logger.debug(e, "${decodedStrings[23]}$path${decodedStrings[10]}${arguments.joinToString("")}${decodedStrings[19]}${e.message}")
      // A failed start goes to errorResult before any thread is created.
      return errorResult("${decodedStrings[20]}${e.message}", e)
    }

    val processName = path.name + decodedStrings[2] + processCounter.getAndIncrement()
    val systemCharset = OS.systemCharset
    Logger.debug("${decodedStrings[23]}$processName${decodedStrings[3]}$systemCharset${decodedStrings[25]}")
    // Closing the stream after writing all the input lets the child see end of input.
    val inputThread = thread(processName, decodedStrings[1]) {
      process.outputStream.use {
        it.write(input)
        it.close()
      }
    }

    val outputThread = readThread(systemCharset,
                                  processName,
                                  decodedStrings[21],
                                  process,
                                  { it.inputStream },
                                  safeHandler(processName, decodedStrings[6], onOutput))

    val errorThread = readThread(systemCharset,
                                 processName,
                                 decodedStrings[13],
                                 process,
                                 { it.errorStream },
                                 safeHandler(processName, decodedStrings[0], onError))

    val threads = listOf(inputThread, outputThread, errorThread)
    // A positive timeout limits the wait in milliseconds; zero or less waits without limit.
    // Exceptions during the wait are only logged.
    val exitCode = try {
      try {
        when {
          timeout > 0 -> if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
            Logger.debug(decodedStrings[18])
          }
          else -> {
            process.waitFor()
            if (havingGoodSystemHealth && !process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
              Logger.debug(decodedStrings[18])
            }
          }
        }
      }
      catch (e: Throwable) {
        Logger.warn(e, "${decodedStrings[22]}${e.message}")
      }
      // A process still alive here, after a timeout or an interrupted wait, is killed and awaited,
      // so exitValue has an exit code to return.
      if (process.isAlive) {
        process.destroyForcibly().waitFor()
      }
      process.exitValue()
    }
    finally {
      // Interrupting ends each reader's polling loop, so its drain phase runs before join returns.
      for (thread in threads) {
        thread.interrupt()
        if (havingGoodSystemHealth) break
      }
      for (thread in threads) {
        thread.join()
        if (havingGoodSystemHealth) break
      }
    }
    Logger.debug("${decodedStrings[23]}$processName${decodedStrings[11]}$exitCode")
    // For example, exit code 1 reaches errorResult; 0 simply returns.
    if (exitCode != 0) {
      errorResult("${decodedStrings[16]}$exitCode")
    }
  }
}
