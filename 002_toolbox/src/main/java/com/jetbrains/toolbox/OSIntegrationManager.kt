/*
 * Declares the platform operations the app relies on, such as opening URLs, paths and logs,
 * editing files, the clipboard, proxy settings and finding old IDE paths. A private string table
 * built once when the file is loaded supplies the default log file name for locateToolLogFile. The
 * table is built by cutting a packed string into chunks and unmasking each one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File

interface OSIntegrationManager {
  fun openUrl(url: String)
  fun openLogFile()
  fun locateToolLogFile(logsDirectoryPath: File, logFileName: String = managerStrings[0]): Boolean
  fun openPath(path: String)
  fun openEventLog(eventLogPath: String)
  fun getOldPaths(patterns: List<String>): List<Pair<String, File>>
  fun getOldPaths(config: IntelliJConfiguration): List<File>
  fun getOldConfigPaths(config: IntelliJConfiguration): List<String>

  fun editFile(filename: String)

  val fileManagerName: String
  val fromClipboard: String

  fun setToClipboard(text: String)

  fun openSystemProxySettings()
}

// String table stored as length-prefixed, XOR-masked chunks
@Suppress("UNCHECKED_CAST")
private val managerStrings: Array<String> = run {
  // Holds two entries, so a third chunk would throw ArrayIndexOutOfBoundsException at count++.
  val strings = arrayOfNulls<String>(2)
  var count = 0
  for (chunk in splitPackedChunks("", 8)) {
    strings[count++] = unmaskManagerString(57, chunk)
  }
  strings as Array<String>
}

/** Splits [packed] into chunks, each following one length char; the first chunk is [firstLength] chars long. */
private fun splitPackedChunks(packed: String, firstLength: Int): List<String> {
  val chunks = ArrayList<String>()
  var length = firstLength
  var index = -1
  while (true) {
    index++
    chunks.add(packed.substring(index, index + length))
    index += length
    if (index >= packed.length) return chunks
    length = packed[index].code
  }
}

private fun unmaskManagerString(key: Int, text: String): String {
  val chars = text.toCharArray()
  // One-char strings get an extra XOR with 0x4a before the per-position mask.
  if (chars.size < 2) chars[0] = (chars[0].code xor 0x4a).toChar()
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 35
      1 -> 42
      2 -> 106
      3 -> 97
      4 -> 53
      5 -> 9
      else -> 74
    }
    // Uses key xor the mask for position i mod 7, so positions 0 and 7 share a mask; XOR applied
    // again restores the input.
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
