/*
 * Builds statistics constants from a table of 26 strings that is decoded once, when the file's
 * class is initialized. Each event, settings, state and URL constant takes one fixed slot of that
 * table. decodeStatisticsStrings fills the table block by block through decodeBlock, which splits
 * the length-prefixed entries and passes each one to decode for a position-dependent XOR. The
 * platform label and version are chosen once from the running OS.
 */
package com.jetbrains.toolbox

// The string values are stored encoded and decoded when the class is initialized.
private val statisticsStrings: Array<String> = decodeStatisticsStrings()

/**
 * Constants for statistics collection.
 */
@JvmField val DOWNLOADING_STARTED_EVENT: String = statisticsStrings[12]
@JvmField val DOWNLOADING_FINISHED_EVENT: String = statisticsStrings[9]
@JvmField val TOOL_ACTION_FAILED: String = statisticsStrings[19]
@JvmField val TOOL_ACTION_CANCELLED: String = statisticsStrings[23]
@JvmField val TOOL_ACTION_SUCCEEDED: String = statisticsStrings[8]
@JvmField val SETTINGS_AUTOUPDATE_SELF_FIELD: String = statisticsStrings[0]
@JvmField val SETTINGS_AUTOUPDATE_ALL_FIELD: String = statisticsStrings[15]
@JvmField val SETTINGS_GLOBAL_HOTKEY_FIELD: String = statisticsStrings[14]
@JvmField val SETTINGS_ROLLBACK_FIELD: String = statisticsStrings[20]
@JvmField val SETTINGS_AUTORUN_FIELD: String = statisticsStrings[21]
@JvmField val SETTINGS_SHELL_SCRIPTS_FIELD: String = statisticsStrings[4]
@JvmField val SETTINGS_CUSTOM_INSTALL_LOCATION_FIELD: String = statisticsStrings[3]
@JvmField val SETTINGS_TOOLS_CUSTOM_SETTINGS_DIRECTORIES_FIELD: String = statisticsStrings[10]
@JvmField val SETTINGS_TOOLS_CUSTOM_NAMES_FIELD: String = statisticsStrings[11]
@JvmField val SETTINGS_TOOLS_EAP_USERS_FIELD: String = statisticsStrings[17]
@JvmField val STATE_ENABLED: String = statisticsStrings[24]
@JvmField val STATE_DISABLED: String = statisticsStrings[2]
@JvmField val FUS_ASSISTANT_URL: String = statisticsStrings[7]

/**
 * The first matching platform check wins, and any other OS gets the fallback slot.
 */
internal val OSforStatistics = when {
  OS.isLinux() -> statisticsStrings[1]
  OS.isMac() -> statisticsStrings[5]
  OS.isWindows() -> statisticsStrings[25]
  else -> statisticsStrings[18]
}

internal val OSversionForStatistics = when {
  // On Linux, the lowercased distribution name and its version are appended, then trimmed. On Mac
  // and Windows, a system property whose key comes from the table is appended.
  OS.isLinux() -> {
    val distributionInfo = linuxOsReleaseInfo
    "$OSforStatistics${distributionInfo.name.lowercase()} ${distributionInfo.version}".trim()
  }
  OS.isMac() || OS.isWindows() -> "$OSforStatistics ${System.getProperty(statisticsStrings[16])}"
  else -> OSforStatistics
}

private fun decodeStatisticsStrings(): Array<String> {
  // The second block starts at the index returned by the first, so together they fill the slots in
  // order. The unchecked cast relies on every one of the 26 slots being set.
  val result = arrayOfNulls<String>(26)
  var index = 0
  index = decodeBlock("", 18.toChar(), 71, result, index)
  decodeBlock("", 7.toChar(), 11, result, index)
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

// Each entry is preceded by its length; the first length is passed in separately.
private fun decodeBlock(data: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
  var index = start
  var length = firstLength.code
  var offset = -1
  // offset is advanced before each read so that the length character is skipped. For example, with
  // a first length of 3, characters 0 to 2 are read, data[3] holds the next length, and that entry
  // starts at 4.
  while (true) {
    offset++
    target[index++] = decode(key, toChars(data.substring(offset, offset + length)))
    offset += length
    if (offset >= data.length) return index
    length = data[offset].code
  }
}

private fun toChars(text: String): CharArray {
  val chars = text.toCharArray()
  // A one-character entry is XORed with 0x5b before the shared decode step.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x5b).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    // The mask cycles through seven values by character position, so position 8 uses the mask for
    // 8 % 7 = 1. It is combined with the block key.
    val mask = when (i % 7) {
      0 -> 31
      1 -> 40
      2 -> 71
      3 -> 85
      4 -> 124
      5 -> 44
      else -> 91
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  // Interning makes equal decoded strings share a single instance.
  return String(chars).intern()
}
