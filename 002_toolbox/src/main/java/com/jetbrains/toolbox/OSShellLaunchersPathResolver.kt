package com.jetbrains.toolbox

import java.io.File

/**
 * Resolves and stores the user's shell links folder
 * which is a place where shell launchers can be placed.
 */
class OSShellLaunchersPathResolver(private val path: String = System.getenv(STRINGS[5]) ?: "") {

  companion object {
    /** String table, stored as length-prefixed entries XOR-encoded with a per-block key. */
    private val STRINGS: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val strings = arrayOfNulls<String>(6)
      val next = decodeBlock("", 6, 4, strings, 0)
      decodeBlock("", 4, 116, strings, next)
      @Suppress("UNCHECKED_CAST")
      return strings as Array<String>
    }

    private fun decodeBlock(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = 0
      while (true) {
        target[index++] = decodeChunk(key, maskSingleChar(block.substring(offset, offset + length)))
        offset += length
        if (offset >= block.length) return index
        // the next entry's length is stored in the char right before it
        length = block[offset].code
        offset++
      }
    }

    private fun maskSingleChar(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x71).toChar()
      }
      return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 59
          1 -> 66
          2 -> 84
          3 -> 76
          4 -> 105
          5 -> 28
          else -> 113
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Returns resolved shell links target folder, or `null` if no viable target folder can be found.
   * This function will always return the same result for same user environment
   */
  fun resolveShellLinksTargetFolder(): String? = resolvedPath

  /**
   * Resolved and validated target folder for shell links or `null` if no
   * target folder can be found
   */
  private val resolvedPath: String? = resolveLinksPath()

  private fun resolveLinksPath(): String? {
    val possiblePath = when {
      OS.isLinux() -> resolvePathLinux()
      OS.isMac() -> resolvePathMac()
      else -> null
    }

    if (possiblePath != null && isOnPath(possiblePath)) {
      return possiblePath
    }

    return null
  }

  /**
   * Returns the canonical path of the first of two folders under the user's home
   * that exists and can be written to.
   */
  private fun resolvePathLinux(): String? {
    // first candidate folder under the home directory
    val homeLocalBin = StandardPaths.getHome() / STRINGS[2]
    if (isWritableDirectory(homeLocalBin)) return homeLocalBin.canonicalPath

    // second candidate folder, nested two levels under the home directory
    val nestedHomeBin = StandardPaths.getHome() / STRINGS[0] / STRINGS[3]
    if (isWritableDirectory(nestedHomeBin)) return nestedHomeBin.canonicalPath

    return null
  }

  /**
   * Returns the fixed macOS launcher folder if it exists and can be written to.
   */
  private fun resolvePathMac(): String? {
    val usrLocalBin = STRINGS[1]
    if (isWritableDirectory(File(usrLocalBin))) return usrLocalBin
    return null
  }

  private fun isWritableDirectory(folder: File): Boolean {
    return folder.isDirectory && folder.canWrite()
  }

  private fun isOnPath(value: String): Boolean {
    val pathSeparator = if (OS.isWindows()) ';' else ':'
    return value in path.split(pathSeparator)
  }
}
