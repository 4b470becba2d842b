/*
 * Implements the native API that routes messages from a second instance, URLs and window requests
 * into the protocol handler and the window callback. A second-instance message is split into a
 * working directory and a command line, the command line is split into arguments by a regex, and
 * handleCommandLineArguments filters them, may show the window, and launches one coroutine per
 * remaining argument to hand it to the protocol handler. The companion's string tables are built
 * when the class initializes, and the methods index into them. Each launch reads coroutineContext,
 * which creates a fresh SupervisorJob, so launched handlers are not tied to one shared job.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.entry.AppNativeApi
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class NativeApi(
    private val shouldExit: Boolean,
    private val protocolHandler: JetBrainsProtocolHandler,
    private val showWindow: () -> Unit
) : AppNativeApi, CoroutineScope {

  companion object {
    // Masked string table spread over two blocks with different keys
    private val strings: Array<String> = run {
      // Each entry's length is read from the character just before it, starting from the initial
      // chunk length; when the first block runs out, the loop restarts on the second block with a
      // new key and initial length, then stops after that block.
      val result = Array(9) { "" }
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = '\u0007'.code
      var position = -1
      var key = 47
      var secondBlock = false
      while (true) {
        position++
        result[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        if (secondBlock) {
          break
        }
        data = ""
        length = data.length
        chunkLength = '\u0002'.code
        position = -1
        key = 39
        secondBlock = true
      }
      result
    }

    // Masked strings used when rewriting command line arguments
    private val argumentStrings: Array<String> = run {
      val result = Array(2) { "" }
      var index = 0
      val data = ""
      val length = data.length
      var chunkLength = '\u0003'.code
      var position = -1
      while (true) {
        position++
        result[index++] = decodeArgument(91, toArgumentChars(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
          break
        }
        chunkLength = data[position].code
      }
      result
    }

    /**
     * A one-character chunk gets an extra XOR with a fixed constant before the per-index masking
     * in decode.
     */
    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x52).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with one of seven masks chosen by index modulo
     * 7, so index 8 reuses the mask of index 1; the result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 11
          1 -> 102
          2 -> 73
          3 -> 99
          4 -> 120
          5 -> 84
          else -> 82
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    private fun toArgumentChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3b).toChar()
      }
      return chars
    }

    private fun decodeArgument(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 55
          1 -> 112
          2 -> 6
          3 -> 34
          4 -> 41
          5 -> 3
          else -> 59
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  private val spaceNotInQuotes = Regex(strings[4])

  override fun handleMessageFromSecondInstance(message: String) {
    Logger.info(strings[1] + message)
    // The destructuring needs at least two lines, and fewer throw IndexOutOfBoundsException; any
    // lines after the second are ignored.
    val (workingDirectory, commandLineAndArgs) = message.split("\n")
    flowMarker()

    commandLineAndArgs.split(spaceNotInQuotes).let { handleCommandLineArguments(it, true) }
    if (!ApplicationManagerImpl.flowFlag()) {
      setFlowMarker("")
    }
  }

  override fun handleUrl(url: String) {
    launch {
      protocolHandler.handle(url)
    }
  }

  override fun openWindow() {
    showWindow()
  }

  override fun shouldExitAfterInit(): Boolean {
    return shouldExit
  }

  fun handleCommandLineArguments(args: List<String>, fromSecondInstance: Boolean) {
    // The marker is read once here; when it is non-null, filtering stops after the first accepted
    // argument, and at most one argument is handled below.
    val marker = flowMarker()
    val filteredArgs = ArrayList<String>()
    for (arg in args) {
      if (!(arg.isNotEmpty() && arg != strings[7] && !arg.startsWith(""))) {
        continue
      }
      filteredArgs.add(arg)
      if (marker != null) {
        break
      }
    }

    // When at most one argument survives and the strings[6] argument is absent, a first-instance
    // call does nothing, and a second-instance call shows the window and stops there unless a
    // marker is set.
    if (filteredArgs.size <= 1 && !args.contains(strings[6])) {
      if (!fromSecondInstance) {
        return
      }
      showWindow()
      if (marker == null) {
        return
      }
    }

    // The first filtered argument is skipped; each later one is handled in its own coroutine, so
    // this loop returns before handling finishes.
    for (arg in filteredArgs.drop(1)) {
      launch {
        protocolHandler.handle(arg.replace("", "").replace(" ", argumentStrings[0]))
      }
      if (marker != null) {
        break
      }
    }
  }

  // Builds a new supervisor job on every access
  override val coroutineContext: CoroutineContext
    get() = SupervisorJob() + Dispatchers.Default
}
