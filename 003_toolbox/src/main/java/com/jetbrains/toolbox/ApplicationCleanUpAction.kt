/*
 * Uninstalls a list of local application builds, skipping any whose install directory is among the
 * kept latest directories. Each removal goes to ApplicationRemoveBuildAction, which shares one
 * progress object and a callback. Failures are logged and collected rather than stopping the loop,
 * then passed together to errorResult. Log message text comes from a string table built once in
 * the companion initializer.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationCleanUpAction(
  private val items: List<LocalFeedItem>,
  private val latestDirs: List<File>,
  private val onRemoveCallback: suspend (LocalFeedItem) -> Unit,
  private val progress: ActionProgress,
) {

  companion object {
    private val messages: Array<String>

    init {
      // The string table is stored in two encrypted segments: the first decoded with key 26,
      // the second with key 56. Each chunk is prefixed by its length.
      val decoded = arrayOfNulls<String>(9)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 16
      var index = -1
      var key = 26
      var secondSegment = false
      while (true) {
        index++
        decoded[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < dataLength) {
          chunkLength = data[index].code
          continue
        }
        if (secondSegment) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 13
        index = -1
        key = 56
        secondSegment = true
      }
      @Suppress("UNCHECKED_CAST")
      messages = decoded as Array<String>
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      // Single-character chunks get an extra XOR with 0x57 before the positional decode.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x57).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        // The mask repeats every seven characters, and each mask is combined with the segment key,
        // so the same character decodes differently by position.
        val mask = when (position % 7) {
          0 -> 101
          1 -> 26
          2 -> 119
          3 -> 120
          4 -> 106
          5 -> 24
          else -> 87
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      // Interning returns the canonical pooled instance of each decoded message.
      return String(chars).intern()
    }
  }

  suspend fun start() {
    val errors = mutableListOf<Throwable>()
    items.forEach { localItem ->
      if (latestDirs.contains(File(localItem.installDir))) {
        val productName = localItem.feedItem.presentableFullNameAndVersion
        Logger.info("${messages[4]}$productName${messages[1]}")
        return@forEach
      }
      Logger.info("${messages[7]}$localItem")
      // The catch is per item, so one failed removal does not skip the remaining items.
      try {
        ApplicationRemoveBuildAction(
          localItem,
          { onRemoveCallback(localItem) },
          progress,
        ).start()
      } catch (e: Throwable) {
        Logger.warn("${messages[0]}${localItem.installDir}${e.message}")
        errors.add(e)
      }
    }

    // errorResult is called only after every item has been tried, and only if at least one removal
    // failed.
    if (errors.isNotEmpty()) {
      errorResult(errors)
    }
  }
}
