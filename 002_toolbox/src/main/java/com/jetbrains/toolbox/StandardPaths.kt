/*
 * Resolves per-OS filesystem locations, such as home, application data, local and roaming data,
 * config, runtime, desktop, system data and temp, from OS flags. Each falls back from an
 * environment variable or Windows known-folder lookup to a path under home. Kotlin initialises
 * object properties in declaration order, so the decoded string table must stay first, and
 * properties that build on earlier ones must stay below them. findExecutable searches a given path
 * and then a path list from the environment. XdgDataDirs and XdgConfigDirs are recomputed on every
 * read.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File

object StandardPaths {

  // String table, kept encoded and decoded once when the object is initialised
  private val strings: Array<String> = run {
    // Slots 0 to 64 are all read below, so the two blobs together must fill all 65.
    val table = arrayOfNulls<String>(65)
    val count = decodeBlob("", 13, 119, table, 0)
    // The second blob starts at the index the first returned, so the entries land in consecutive
    // slots.
    decodeBlob("", 4, 101, table, count)
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
  }

  val home = File(System.getProperty(strings[4]))
  /**
   * On an unsupported OS the error call throws, which fails initialisation of the whole object.
   */
  val appData = when {
    OS.isWindows -> System.getenv(strings[27]) ?: home.canonicalPath + strings[11]
    OS.isMac -> home.canonicalPath + strings[45]
    OS.isLinux -> System.getenv(strings[0]) ?: home.canonicalPath + strings[29]
    else -> error(strings[55])
  }
  val appDataLocationFile = File(appData) / strings[43] / strings[39]
  val appDataLocation = appDataLocationFile.absolutePath

  val applicationsLocationFile = when {
    OS.isWindows -> File(appData) / strings[49] / strings[14] / strings[28] / strings[25]
    OS.isLinux -> home / strings[34] / strings[17] / strings[37]
    OS.isMac -> File(strings[60])
    else -> error(strings[50])
  }

  val localAppData = when {
    OS.isWindows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData)
                    ?: home.canonicalPath + strings[48]
    OS.isMac -> home.canonicalPath + strings[44]
    OS.isLinux -> (System.getenv(strings[57]) ?: home.canonicalPath + strings[40])
    else -> error(strings[50])
  }
  val roamingAppData = when {
    OS.isWindows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData)
                    ?: home.canonicalPath + strings[46]
    else -> ""
  }
  val appLocalDataLocationFile = File(localAppData) / strings[2] / strings[64]
  val appRoamingDataLocationFile = File(roamingAppData) / strings[2] / strings[64]
  val appLocalDataLocation: String = appLocalDataLocationFile.absolutePath

  val configLocationFile = when {
    OS.isLinux -> File(System.getenv(strings[9]) ?: home.canonicalPath + strings[51])
    OS.isMac -> home / strings[18] / strings[5]
    // On Windows, config shares the same File instance as the local data location.
    OS.isWindows -> appLocalDataLocationFile
    else -> error(strings[50])
  }

  val runtimeLocationFile = when {
    OS.isLinux -> File(System.getenv(strings[36]) ?:(strings[33] + System.getProperty(strings[42])))
    OS.isMac -> home / strings[54] / strings[24]
    OS.isWindows -> home
    else -> error(strings[50])
  }



  val desktopLocation = home / strings[19]

  val applicationDir: File = when {
    OS.isWindows -> OS.getApplicationExecutable().parentFile
    // Two parentFile steps climb from the path in the system property to the directory two levels
    // above it.
    OS.isMac -> File(System.getProperty(strings[23])).parentFile.parentFile
    else -> File(System.getProperty(strings[47]))
  }

  val applicationFile = when {
    OS.isMac -> applicationDir / strings[6] / strings[13] / strings[15]
    else -> applicationDir / strings[22]
  }

  /**
   * Only existing XDG-derived directories are kept, and applicationsLocationFile is always
   * appended last.
   */
  val applicationDirs = XdgDataDirs.map { File(it, strings[58]) }.filter { it.exists() } + applicationsLocationFile

  val tempDir = File(System.getProperty(strings[61]))

  val systemAppData = when {
    OS.isLinux -> strings[52]
    OS.isMac -> strings[62]
    OS.isWindows -> (Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_ProgramData) ?: strings[30]) + strings[10]
    else -> error(strings[50])
  }
  val systemAppDataFile = File(systemAppData)

  // function forms of the properties above, as some callers write them
  @JvmName("getHomeFun") fun getHome() = home
  @JvmName("getTempDirFun") fun getTempDir() = tempDir
  @JvmName("getApplicationFileFun") fun getApplicationFile() = applicationFile
  @JvmName("getApplicationDirFun") fun getApplicationDir() = applicationDir

  /**
   * Search order: the name as given, then each directory in the list. On Windows, each extension
   * is tried before the bare name in every directory. With directories a and b, a's candidates are
   * all tried before b's. Returns null if the variable is unset or nothing exists.
   */
  fun findExecutable(executable: String): File? {
    val file = File(executable)
    if (file.exists()) return file

    val paths = System.getenv(strings[16])?.split(File.pathSeparator) ?: return null
    for (path in paths) {
      val found = File(path, executable)
      if (OS.isWindows) {
        // The variable is read again for each directory; when it is absent, the four fixed
        // suffixes are used.
        val pathExt = System.getenv(strings[20])?.split(File.pathSeparator)
                      ?: listOf(strings[63], strings[35], strings[53], strings[8])

        for (ext in pathExt) {
          val withExt = File(path, executable + ext)
          if (withExt.exists()) return withExt
        }
      }
      if (found.exists()) return found
    }

    return null
  }

  /**
   * When the variable is unset or empty, the default suffixes are returned without an existence
   * check. Otherwise, the entries are filtered: "/a::rel:/a" yields just /a, if it exists.
   */
  private fun getXdgDirs(env: String, vararg suffixes: String): List<File> {
    val value = System.getenv(env)
    if (value.isNullOrEmpty()) {
      return suffixes.map { File(it) }
    }

    return value
      .split(':')
      .filter { it.isNotEmpty() && it.startsWith('/') }
      .distinct()
      .map(::File)
      .filter(File::exists)
  }

  /**
   * This getter calls getXdgDirs on every read, so results follow later environment or filesystem
   * changes.
   */
  val XdgDataDirs get() = getXdgDirs(strings[3], strings[59], strings[26])

  val XdgConfigDirs get() = getXdgDirs(strings[12], strings[41])

  // Decodes the entries of one blob into the table; every entry after the first
  // is preceded by a char holding its length. Returns the next free table index.
  private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    var index = start
    var offset = 0
    var length = firstLength
    // With firstLength 13, the first entry spans chars 0 to 12. Char 13 holds the next length n,
    // so the next entry spans 14 to 13+n.
    while (true) {
      table[index++] = decodeChars(key, prepareChars(blob.substring(offset, offset + length)))
      offset += length
      if (offset >= blob.length) return index
      length = blob[offset].code
      offset++
    }
  }

  /**
   * Only single-char pieces get this extra xor with 3; longer pieces pass through unchanged.
   */
  private fun prepareChars(piece: String): CharArray {
    val chars = piece.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 3).toChar()
    }
    return chars
  }

  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask cycles with period 7, so position 7 reuses position 0's mask.
      val mask = when (i % 7) {
        0 -> 117
        1 -> 42
        2 -> 74
        3 -> 52
        4 -> 69
        5 -> 49
        else -> 3
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded entries share one String instance.
    return String(chars).intern()
  }
}
