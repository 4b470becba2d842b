/*
 * Finds application install directories on Linux by reading desktop entry files. The files come
 * from standard application directories plus an optional home-relative one. The lookup keys,
 * prefixes and messages are string tables rebuilt once from masked blobs. scan walks the entries
 * through findInstallDirs and hands each directory that lacks a marker file to
 * scanApplicationByInstallDir.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Rebuilds a table of strings kept as two blobs of XOR-masked chunks. Each chunk after the
 * first one of a blob is preceded by a char holding its length.
 */
private fun decodeStrings(
  count: Int,
  firstBlob: String, firstLength: Int, firstKey: Int,
  secondBlob: String, secondLength: Int, secondKey: Int,
  singleCharMask: Int, mixes: IntArray,
): Array<String> {
  val result = arrayOfNulls<String>(count)
  var index = 0
  // The index keeps counting across both blobs, so count must equal the total number of chunks in
  // the two blobs together.
  for ((blob, firstChunkLength, key) in listOf(
    Triple(firstBlob, firstLength, firstKey),
    Triple(secondBlob, secondLength, secondKey),
  )) {
    var start = 0
    var chunkLength = firstChunkLength
    while (true) {
      val chars = blob.substring(start, start + chunkLength).toCharArray()
      // A one-char chunk gets an extra mask, on top of the per-position mask below.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
      }
      for (position in chars.indices) {
        // The mask repeats every seven positions: position 8 uses mixes[1].
        chars[position] = (chars[position].code xor (key xor mixes[position % 7])).toChar()
      }
      result[index++] = String(chars).intern()
      start += chunkLength
      if (start >= blob.length) break
      // The length char is consumed and skipped, so the next chunk starts right after it.
      chunkLength = blob[start].code
      start++
    }
  }
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

private val scannerMessages = decodeStrings(
  6,
  "", 6, 33,
  "", 23, 112,
  0x6d, intArrayOf(61, 62, 47, 48, 49, 35, 109),
)

private val desktopEntryStrings = decodeStrings(
  6,
  "", 8, 112,
  "", 4, 65,
  0x60, intArrayOf(89, 78, 100, 64, 58, 64, 96),
)

private val scannerStrings = decodeStrings(
  14,
  "", 50, 69,
  "", 4, 72,
  0x78, intArrayOf(75, 49, 25, 86, 44, 24, 120),
)

class DetectedApplicationsScannerLinux(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {

  companion object {
    @JvmField
    val SNAP_PREFIX: String = scannerMessages[5]

    /**
     * This is recomputed on every access, so the extra location is added only while it currently
     * exists.
     */
    val allDesktopEntriesLocations: List<File>
      get() {
        val extraEntriesLocation = StandardPaths.home / desktopEntryStrings[5]
        return if (extraEntriesLocation.exists()) {
          StandardPaths.applicationDirs + extraEntriesLocation
        } else StandardPaths.applicationDirs
      }

    /**
     * Enumerates desktop entry files in the given locations (or in the known ones when none are given)
     * and applies [consume] to each of them
     */
    fun walkDesktopEntriesLocations(desktopEntriesLocations: List<File> = emptyList(),
      consume: (String, Map<String, String>) -> Unit) {
      // A non-empty list replaces the default locations entirely rather than adding to them.
      val useUserDefinedLocations = desktopEntriesLocations.isNotEmpty()
      val locationsToUse = if (useUserDefinedLocations) {
        desktopEntriesLocations
      }
      else {
        DetectedApplicationsScannerLinux.allDesktopEntriesLocations
      }

      for (location in locationsToUse) {
        // listFiles gives null for a missing or unreadable location, which is treated as having no
        // files.
        for (desktopEntryFile in location.listFiles { _, name -> name.endsWith(desktopEntryStrings[0]) } ?: emptyArray()) {
          val configuration: Map<String, String> = parseDesktopFile(desktopEntryFile)
          consume(desktopEntryFile.absolutePath, configuration)
        }
      }
    }
  }

  fun findInstallDirs(desktopEntriesLocations: List<File> = emptyList()): Set<String> {
    Logger.debug(scannerMessages[2] + desktopEntriesLocations)
    val result = mutableSetOf<String>()
    walkDesktopEntriesLocations(desktopEntriesLocations) { absolutePath, entry ->
      try {
        // An entry that lacks the key or the required prefix is skipped without logging.
        val exec = entry[scannerStrings[7]] ?: return@walkDesktopEntriesLocations
        if (!exec.startsWith(scannerStrings[5]))
          return@walkDesktopEntriesLocations

        var dirToOpen = entry[scannerStrings[11]] ?: return@walkDesktopEntriesLocations

        // If the separator is absent, lastIndexOf gives -1 and substring throws. The catch below
        // logs this and skips the entry.
        dirToOpen =
                if (dirToOpen.startsWith(scannerStrings[13])) {
                    val fallbackPath = entry[scannerStrings[12]] ?: return@walkDesktopEntriesLocations
                    fallbackPath.substring(startIndex = 0, endIndex = fallbackPath.lastIndexOf(scannerStrings[1]))
                }
                else
                    dirToOpen.substring(startIndex = 0, endIndex = dirToOpen.lastIndexOf(scannerStrings[8]))

        // Directories matching the pattern are dropped, and the set removes duplicates across
        // entries.
        if (!Regex(scannerStrings[4]).containsMatchIn(dirToOpen)) {
          result.add(dirToOpen.removePrefix(""))
        }
      }
      catch (e: Throwable) {
        Logger.info(e, scannerStrings[6] + absolutePath + scannerStrings[2])
      }
    }
    return result
  }

  override fun scan() {
    Logger.debug(scannerMessages[3])
    for (dir in findInstallDirs()) {
      val actualInstallDir = File(dir)
      // Directories that contain this marker are not scanned.
      if (!(actualInstallDir / scannerMessages[1]).exists()) {
        scanApplicationByInstallDir(dir)
      }
    }
  }
}
