/*
 * Converts a Project into an ApplicationManagerModelProjectEntry, pairing a key string with a
 * ProjectJson snapshot, the project's open items and a chosen open-item key. The key's prefix and
 * favourite suffix come from a string table filled once at load time. Each chunk of that table
 * passes through prepareChars and then decodeChars.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Project

// String constants packed as length-prefixed encoded chunks
private val strings: Array<String?> = run {
  val table = arrayOfNulls<String>(3)
  var index = 0
  val packed = ""
  val length = packed.length
  var chunkLength = 7
  var position = -1
  while (true) {
    position++
    table[index++] = decodeChars(98, prepareChars(packed.substring(position, position + chunkLength)))
    position += chunkLength
    if (position >= length) break
    // The character right after each chunk gives the length of the next chunk.
    chunkLength = packed[position].code
  }
  table
}

fun fromProject(project: Project): ApplicationManagerModelProjectEntry {
  // Takes the last open item whose application type and channel both match the project's default
  // open-item key. Failing that, it takes the first open item, and with no open items the key is
  // empty.
  var openItemKey: String = project.openItems().findLast(
    { item -> (item.applicationType == project.defaultOpenItemKey.applicationId) && (item.channelId == project.defaultOpenItemKey.channelId) }
  )?.key ?: (project.openItems().firstOrNull()?.key ?: "")
  // Favourite projects get an extra suffix on the key, so toggling favourite changes the entry's
  // key.
  return ApplicationManagerModelProjectEntry(
    strings[2] + project.fullPath + (if (project.favorite) strings[1] else ""),
    ApplicationManagerModelProjectEntry.ProjectJson(
      project.name,
      project.fullPath,
      project.favorite,
      project.displayPath,
      project.lastModified.toEpochMilli(),
      project.getVcsInfo(),
      project.lightIconUrl,
      project.darkIconUrl
    ),
    project.openItems(),
    openItemKey
  )
}

// Applies the single-character mask before the keyed XOR pass
private fun prepareChars(s: String): CharArray {
  val chars = s.toCharArray()
  // Only single-character chunks get this extra mask; longer chunks pass through unchanged.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x6a).toChar()
  }
  return chars
}

// XORs each character with the key and a mask picked by its position
private fun decodeChars(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    // The mask repeats every seven characters, so index 7 uses the same mask as index 0.
    val mask = when (index % 7) {
      0 -> 114
      1 -> 89
      2 -> 112
      3 -> 100
      4 -> 102
      5 -> 84
      else -> 106
    }
    chars[index] = (chars[index].code xor (key xor mask)).toChar()
  }
  // Interning lets equal decoded strings share one instance.
  return String(chars).intern()
}
