/*
 * Finds the Linux distribution by matching regexes against known release files, and expands
 * environment-variable references in paths. Both jobs read their constants from two string tables,
 * each filled at load time from two packed segments with different keys. The distro lookup is
 * lazy, so the files are read at most once. When an environment variable is unset, a few names
 * fall back to defaults under the home directory.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File

// String tables stored as length-prefixed, XOR-masked chunks
@Suppress("UNCHECKED_CAST")
private val osReleaseStrings: Array<String> = run {
  // The first segment fills the leading slots and the second continues at the next index.
  val strings = arrayOfNulls<String>(14)
  var count = 0
  for (chunk in splitChunks("", 0x15)) {
    strings[count++] = unmaskOsString(121, chunk)
  }
  for (chunk in splitChunks("", 0x0d)) {
    strings[count++] = unmaskOsString(81, chunk)
  }
  strings as Array<String>
}

@Suppress("UNCHECKED_CAST")
private val releaseFileStrings: Array<String> = run {
  val strings = arrayOfNulls<String>(13)
  var count = 0
  for (chunk in splitChunks("", 0x20)) {
    strings[count++] = unmaskReleaseFileString(30, chunk)
  }
  for (chunk in splitChunks("", 0x13)) {
    strings[count++] = unmaskReleaseFileString(88, chunk)
  }
  strings as Array<String>
}

val linuxOsReleaseInfo: LinuxDistro by lazy {
  val guard: String? = OS.loopGuard()
  // In each LinuxDistro here, name and version hold regexes whose group 1 is the value, not the
  // value itself.
  val linuxReleaseFileContentRegexList = arrayOf(
    releaseFileStrings[8] to LinuxDistro(releaseFileStrings[5], releaseFileStrings[10]),
    releaseFileStrings[11] to LinuxDistro(releaseFileStrings[2], releaseFileStrings[1]),
    releaseFileStrings[3] to LinuxDistro(releaseFileStrings[4], releaseFileStrings[0])
  )
  for ((path, distro) in linuxReleaseFileContentRegexList) {
    val file = File(path)
    if (file.exists()) {
      // Any Throwable from reading or matching moves on to the next candidate, subject to the
      // guard.
      try {
        val contents = file.readText()
        val prettyNameMatch = Regex(distro.name).find(contents)
        // No match gives entry 12, and a match without group 1 gives entry 6.
        val distroPrettyName =
          if (prettyNameMatch == null) releaseFileStrings[12]
          else prettyNameMatch.groupValues.getOrNull(1) ?: releaseFileStrings[6]
        val distroVersionName = Regex(distro.version).find(contents)?.groupValues?.getOrNull(1) ?: ""

        Logger.info("${releaseFileStrings[9]}$path${releaseFileStrings[7]}$distroPrettyName $distroVersionName")
        return@lazy LinuxDistro(distroPrettyName, distroVersionName)
      } catch (e: Throwable) {
        // unreadable or unexpected file, try the next one
      }
    }
    if (guard == null) break
  }
  // Returned when no candidate file produced a result.
  LinuxDistro.unknown
}

@JvmField
val versionRegex: String = osReleaseStrings[11]

/**
 * Runs two patterns in turn, each taking the name from group 1. The second pass also scans values
 * inserted by the first.
 */
fun expandEnvironmentVariables(path: String): String =
  path
    .replace(Regex(osReleaseStrings[13])) {
      resolveEnvironmentVariable(it.groupValues[1], it.value)
    }
    .replace(Regex(osReleaseStrings[5])) {
      resolveEnvironmentVariable(it.groupValues[1], it.value)
    }

@JvmName("expandEnvironmentVariablesOf")
fun String.expandEnvironmentVariables(): String = expandEnvironmentVariables(this)

private fun resolveEnvironmentVariable(name: String, fallback: String): String {
  if (OS.isWindows() && name == osReleaseStrings[7]) {
    return System.getenv(osReleaseStrings[3])
  }
  // Tries the real environment first, then a built-in default, then the original matched text, so
  // unknown references stay unchanged.
  return System.getenv(name) ?: defaultEnvironmentVariableValue(name) ?: fallback
}

private fun defaultEnvironmentVariableValue(name: String): String? =
  when (name) {
    // Each default is a path resolved under the user's home directory.
    osReleaseStrings[6] -> (StandardPaths.home / osReleaseStrings[2]).absolutePath
    osReleaseStrings[12] -> (StandardPaths.home / osReleaseStrings[4] / osReleaseStrings[9]).absolutePath
    osReleaseStrings[1] -> (StandardPaths.home / osReleaseStrings[10]).absolutePath
    else -> null
  }

/** Splits [packed] into chunks, each following one length char; the first chunk is [firstLength] chars long. */
private fun splitChunks(packed: String, firstLength: Int): List<String> {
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

private fun unmaskOsString(key: Int, text: String): String {
  val chars = text.toCharArray()
  // One-char strings get an extra XOR with 0x5c first.
  if (chars.size < 2) chars[0] = (chars[0].code xor 0x5c).toChar()
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 42
      1 -> 35
      2 -> 82
      3 -> 73
      4 -> 15
      5 -> 2
      else -> 92
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}

private fun unmaskReleaseFileString(key: Int, text: String): String {
  val chars = text.toCharArray()
  // One-char strings get an extra XOR with 0x6a first, then the same per-position masking with
  // this file's own mask table.
  if (chars.size < 2) chars[0] = (chars[0].code xor 0x6a).toChar()
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 78
      1 -> 105
      2 -> 105
      3 -> 62
      4 -> 113
      5 -> 21
      else -> 106
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
