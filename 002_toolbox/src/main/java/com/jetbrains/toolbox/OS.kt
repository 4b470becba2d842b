/*
 * Detects the host operating system, CPU architecture, desktop session and charset, and exposes
 * them as fields set when the object is initialized or computed lazily on first access. Names and
 * log messages come from encoded string tables. Each table is filled at initialization by
 * decodeSegment, which splits a length-prefixed sequence into chunks and passes each chunk to
 * xorDecode. JNA calls supply the Windows code page, the macOS translation state, the glibc
 * version and the Windows process image path. The tables are declared before the properties that
 * index them because Kotlin initializes object properties in declaration order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32Nls
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

object OS {
  // while non-null, the charset lookup keeps trying the remaining prefixes
  @JvmStatic
  var controlFlag: String? = ""

  // encoded string table of this object
  private val strings: Array<String> = decodeStrings()

  @JvmField
  val LINUX: String = strings[2]
  @JvmField
  val MAC_OS: String = strings[1]
  @JvmField
  val WINDOWS: String = strings[5]
  /**
   * Object initialization throws here on any platform other than Linux, macOS or Windows, while
   * type below falls back to an entry instead of throwing.
   */
  val kernelName: String = if (Platform.isLinux()) {
      strings[3]
  } else if (Platform.isMac()) {
      strings[8]
  } else if (Platform.isWindows()) {
      strings[16]
  } else throw IllegalStateException(strings[6])
  val type: String = if (Platform.isLinux()) {
      strings[7]
  } else if (Platform.isMac()) {
      strings[1]
  } else if (Platform.isWindows()) {
      strings[4]
  } else {
      strings[11]
  }
  val PID = ProcessHandle.current().pid()
  private val cpuArchStrings: Array<String> = decodeCpuArchStrings()
  /**
   * Picks the second entry on a 64-bit ARM JVM, or on macOS when the process is translated, so a
   * translated process reports the same value as a native ARM64 one. The lazy delegate defers
   * reading isArm64 and isMac until first access, after both are assigned.
   */
  val cpuArch: String by lazy {
    if (isArm64 || isMac && NativeInteropMacOs.processIsTranslated()) {
      cpuArchStrings[1]
    } else cpuArchStrings[0]
  }
  val isMac = Platform.isMac()
  private val macArmString: String = xorDecode("", 102, 0x45) {
    when (it) {
      0 -> 68
      1 -> 118
      2 -> 9
      3 -> 50
      4 -> 45
      5 -> 45
      else -> 69
    }
  }
  /**
   * Depends on cpuArch, so the first access also triggers the native translation check on macOS.
   */
  val isMacArm: Boolean by lazy { Platform.isMac() && cpuArch == macArmString }
  val isLinux = Platform.isLinux()
  val isWindows = Platform.isWindows()

  // function forms of the properties above, as some callers write them
  @JvmName("isMacFun") fun isMac() = isMac
  @JvmName("isMacArmFun") fun isMacArm() = isMacArm
  @JvmName("isLinuxFun") fun isLinux() = isLinux
  @JvmName("isWindowsFun") fun isWindows() = isWindows
  @JvmName("getKernelVersionFun") fun getKernelVersion() = kernelVersion
  @JvmName("getApplicationExecutableFun") fun getApplicationExecutable() = applicationExecutable

  /** Non-null while a lookup loop may go on trying its next candidate (see [controlFlag]). */
  fun loopGuard(): String? = controlFlag
  private val isArm64 = Platform.isARM() && Platform.is64Bit()
  /**
   * A missing environment variable becomes an empty string, so these fields are never null.
   */
  val xdgCurrentDesktop = System.getenv(strings[14]) ?: ""
  private val xdgSessionDesktop = System.getenv(strings[17]) ?: ""
  private val xdgSessionType = System.getenv(strings[9]) ?: ""
  val isLinuxWayland = xdgSessionType.contains(strings[10])
  private val charsetStrings: Array<String> = decodeCharsetStrings()

  /**
   * Return the system charset. On Windows, it's derived from the ANSI code page, otherwise, it's the default charset.
   */
  val systemCharset: Charset by lazy {
    // The flag is read once, before the loop, so later changes to controlFlag do not affect a
    // lookup that is already running.
    val flag = controlFlag
    if (isWindows) {
      val codepage = Win32Nls.INSTANCE.GetACP()
      if (codepage == 65001) {
        // there is not windows-65001 codepage, for this charset use UTF-8
        return@lazy Charsets.UTF_8
      }

      // try prefix + codepage
      for (prefix in arrayOf(
        charsetStrings[2],
        charsetStrings[7],
        charsetStrings[8],
        charsetStrings[5],
        charsetStrings[6]
      )) {
        try {
          // Charset.forName throws for names the JVM does not know. For example, with code page
          // 1252, each prefix is tried in order as prefix followed by 1252 until one resolves.
          val charset = Charset.forName(prefix + codepage)
          Logger.info(charsetStrings[4] + charset + charsetStrings[0] + codepage)
          return@lazy charset
        } catch (ignored: Throwable) {
          // If the captured flag is null, the first failed prefix ends the loop and the code falls
          // through to the default charset.
          flag ?: break
        }
      }
    }
    // Reached on every platform other than Windows, and on Windows when no prefix resolved to a
    // charset.
    return@lazy Charset.defaultCharset()
  }
  /**
   * Reads the system property again on each access. kernelVersion parses it into a new Version
   * each time.
   */
  val fullKernelVersion
    get() = System.getProperty(strings[0])
  val kernelVersion: Version
    get() = Version(
      fullKernelVersion
    )
  val nameAndVersion: String
    get() {
      // On Linux with a recognized distro, the distro name and version are placed in front of the
      // kernel text, joined by a table entry.
      var result = kernelName + " " + fullKernelVersion
      if (isLinux) {
        if (linuxOsReleaseInfo != LinuxDistro.unknown) {
          result = linuxOsReleaseInfo.name + " " + linuxOsReleaseInfo.version + strings[12] + result + ""
        }
      }
      return result
    }
  /**
   * Any Throwable from the native call is logged and reported as Version.ZERO. Version.ZERO is
   * also returned on every platform other than Linux.
   */
  val glibcVersion: Version
    get() {
      if (isLinux) {
        try {
          return Version(LibC.INSTANCE.gnu_get_libc_version())
        } catch (t: Throwable) {
          Logger.error(t, strings[13])
          return Version.ZERO
        }
      } else {
        return Version.ZERO
      }
    }

  /**
   * Returns the executable file of the current process.
   */
  val applicationExecutable: File
    get() {
      if (isWindows) {
        val pid = Kernel32.INSTANCE.GetCurrentProcessId()
        val hProcess =
          Kernel32.INSTANCE.OpenProcess(
            WinNT.PROCESS_QUERY_INFORMATION,
            false,
            pid
          )
        // bufSize is in/out: it holds the buffer capacity before the call and the number of
        // characters written after it, so the String below takes only the written part.
        val buf = CharArray(260)
        val bufSize = IntByReference(buf.size)
        Kernel32.INSTANCE.QueryFullProcessImageName(hProcess, 0, buf, bufSize)
        // The handle is closed before the File is built because only the copied characters are
        // needed.
        Kernel32.INSTANCE.CloseHandle(hProcess)
        return File(String(buf, 0, bufSize.value))
      } else {
        return StandardPaths.getApplicationFile()
      }
    }

  private fun decodeStrings(): Array<String> {
    val table = Array(18) { "" }
    // The second segment starts at the index the first one returned, so the two segments fill
    // consecutive slots of one table with different keys.
    val next = decodeSegment(table, 0, "", 10) { decodeOsString(21, it) }
    decodeSegment(table, next, "", 7) { decodeOsString(29, it) }
    return table
  }

  private fun decodeOsString(key: Int, encoded: String): String =
    xorDecode(encoded, key, 0x5d) {
      when (it) {
        0 -> 19
        1 -> 102
        2 -> 38
        3 -> 99
        4 -> 74
        5 -> 39
        else -> 93
      }
    }

  private fun decodeCpuArchStrings(): Array<String> {
    val table = Array(2) { "" }
    decodeSegment(table, 0, "", 3) { encoded ->
      xorDecode(encoded, 90, 0x44) {
        when (it) {
          0 -> 49
          1 -> 73
          2 -> 99
          3 -> 119
          4 -> 101
          5 -> 90
          else -> 68
        }
      }
    }
    return table
  }

  private fun decodeCharsetStrings(): Array<String> {
    val table = Array(9) { "" }
    val next = decodeSegment(table, 0, "", 9) { decodeCharsetString(37, it) }
    decodeSegment(table, next, "", 10) { decodeCharsetString(16, it) }
    return table
  }

  private fun decodeCharsetString(key: Int, encoded: String): String =
    xorDecode(encoded, key, 0x51) {
      when (it) {
        0 -> 83
        1 -> 80
        2 -> 16
        3 -> 86
        4 -> 86
        5 -> 117
        else -> 81
      }
    }

  // Reads length-prefixed chunks of data into table from start on; returns the next free index
  private fun decodeSegment(
    table: Array<String>,
    start: Int,
    data: String,
    firstLength: Int,
    decode: (String) -> String
  ): Int {
    // Starting at -1 lets the pos++ at the top of the loop skip the length character before every
    // chunk after the first.
    var index = start
    var chunkLength = firstLength
    var pos = -1
    while (true) {
      pos++
      table[index++] = decode(data.substring(pos, pos + chunkLength))
      pos += chunkLength
      if (pos >= data.length) {
        return index
      }
      chunkLength = data[pos].code
    }
  }

  /**
   * Each character is XORed with key xor salt(i % 7), so the salt repeats every seven positions. A
   * string shorter than two characters also has mask XORed into its first character beforehand.
   * The result is interned.
   */
  private fun xorDecode(encoded: String, key: Int, mask: Int, salt: (Int) -> Int): String {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor mask).toChar()
    }
    for (i in chars.indices) {
      chars[i] = (chars[i].code xor (key xor salt(i % 7))).toChar()
    }
    return String(chars).intern()
  }
}
