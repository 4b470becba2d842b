/*
 * Shared file and stream helpers: recursive copy and delete, directory creation that fails loudly,
 * size formatting and parsing in 1024-based units, a tree walk that sums file sizes, writes forced
 * to storage, and wrapper streams that count, discard, split writes or defer flushing. Unit
 * suffixes and message prefixes come from decodedStrings, which is filled once when the object
 * initializes. Several methods read the mutable xmlFlag on entry and loop differently when it is
 * false, and writeAndFlush can flip it.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.copyFile
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.RoundingMode
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import org.tinylog.kotlin.Logger

object FileUtil {
  // Control flag consulted by copy, parseFileSize, writeAndFlush and flushAndCatch
  @JvmStatic
  var xmlFlag: Boolean = true
  /**
   * Must stay above the postfix fields, which index into it, because Kotlin initializes object
   * properties top to bottom.
   */
  private val decodedStrings: Array<String> = decodeStrings()
  /**
   * Binary multiples: MB = 1,048,576, GB = 1,073,741,824, TB = 1,099,511,627,776.
   */
  val KB = 1024L
  val MB = KB * KB
  val GB = KB * MB
  val TB = KB * GB
  val B_POSTFIX = decodedStrings[31]
  val KB_POSTFIX = decodedStrings[7]
  val MB_POSTFIX = decodedStrings[35]
  val GB_POSTFIX = decodedStrings[14]
  val TB_POSTFIX = decodedStrings[38]
  /**
   * Creates the parent directories of each copied file. Returns silently when source and target
   * are equal, the source is missing, or a directory cannot be listed. With xmlFlag false on
   * entry, only the first child of each directory is copied.
   */
  fun copy(from: File, to: File) {
    val controlFlag = xmlFlag
    if (from == to) return
    if (!from.exists()) return
    if (!from.isFile) {
      // A null listing returns from the whole call, not just this level.
      for (file in from.listFiles() ?: return) {
        copy(file, File(to, file.name))
        if (!controlFlag) break
      }
    }
    else {
      to.parentFile?.mkdirs()
      copyFile(from, to)
    }
  }
  /**
   * Only IOException is swallowed; any other exception from close propagates.
   */
  fun close(c: Closeable?) {
    if (c == null) return
    try {
      c.close()
    }
    catch (ignored: IOException) {
    }
  }
  @Throws(IOException::class)
  fun mkdirs(path: File) {
    // The result of mkdirs is ignored and success is judged by isDirectory afterwards, so an
    // already existing directory passes.
    path.mkdirs()
    if (!path.isDirectory) {
      // The message differs when a regular file occupies the path.
      throw if (path.isFile)
        IOException(decodedStrings[9] + path)
      else
        IOException(decodedStrings[4] + path)
    }
  }
  /**
   * Children go first, depth-first, and the first child that fails aborts with false. The file
   * itself is then tried up to 10 times with 10 ms pauses, about 100 ms in all. It counts as
   * deleted once it no longer exists, even if delete returned false.
   */
  fun delete(file: File): Boolean {
    file.listFiles()?.forEach { if (!delete(it)) return false }
    for (i in 0..9) {
      if (file.delete() || !file.exists()) return true
      try {
        Thread.sleep(10)
      }
      catch (e: InterruptedException) { /* ignore */
      }
    }
    return false
  }
  fun formatFileSize(fileSize: Long): String {
    return formatFileSize(fileSize, 2)
  }
  /**
   * Removes every space, trims other characters up to ' ' from both ends and lowercases. It then
   * strips a two- or three-character unit suffix, parses the remainder recursively and multiplies
   * by the matching unit. Input with no suffix parses as a plain number, so "1 5" gives 15.
   */
  fun parseFileSize(fileSizeStr: String): Long {
    val controlFlag = xmlFlag
    val noSpaces = fileSizeStr.replace(" ", "")
    var left = 0
    var right = noSpaces.length - 1
    var flag = false
    // trims chars <= ' ' from both ends
    while (left <= right) {
      val c = noSpaces[if (!flag) left else right]
      // Tabs, newlines and other control characters count as blank; spaces are already gone.
      val isBlank = c <= ' '
      if (!flag) {
        if (!isBlank) {
          flag = true
          if (!controlFlag) {
            ApplicationManagerImpl.xmlFlag = !ApplicationManagerImpl.xmlFlag
            ++left
            --right
          }
        }
        else {
          ++left
          if (!controlFlag) --right
        }
      }
      else {
        if (!isBlank && controlFlag) break
        --right
      }
      // With xmlFlag false on entry, only one pass runs, and that pass also toggles
      // ApplicationManagerImpl.xmlFlag.
      if (!controlFlag) break
    }
    // Lowercasing uses the default locale.
    val realString = noSpaces.substring(left, right + 1).lowercase(Locale.getDefault())
    // A two-character suffix needs at least one character before it, hence length >= 3. The
    // three-character suffixes below need length >= 4.
    if (realString.length >= 3) {
      if (realString.endsWith(decodedStrings[29])) {
        return KB * parseFileSize(realString.substring(0, realString.length - 2))
      }
      if (realString.endsWith(decodedStrings[17])) {
        return MB * parseFileSize(realString.substring(0, realString.length - 2))
      }
      if (realString.endsWith(decodedStrings[6])) {
        return GB * parseFileSize(realString.substring(0, realString.length - 2))
      }
      if (realString.endsWith(decodedStrings[21])) {
        return TB * parseFileSize(realString.substring(0, realString.length - 2))
      }
    }
    if (realString.length >= 4) {
      if (realString.endsWith(decodedStrings[11])) {
        return KB * parseFileSize(realString.substring(0, realString.length - 3))
      }
      if (realString.endsWith(decodedStrings[18])) {
        return MB * parseFileSize(realString.substring(0, realString.length - 3))
      }
      if (realString.endsWith(decodedStrings[13])) {
        return GB * parseFileSize(realString.substring(0, realString.length - 3))
      }
      if (realString.endsWith(decodedStrings[25])) {
        return TB * parseFileSize(realString.substring(0, realString.length - 3))
      }
    }
    // An empty or non-numeric remainder makes toLong throw NumberFormatException.
    return realString.toLong()
  }
  /**
   * FLOOR rounding never overstates a size: 1,572,863 bytes is 1.4999… MB and prints as 1.49 with
   * two digits. The ranges share their boundaries, but the first match wins, so exactly 1 GB takes
   * the GB branch. Negative sizes fall through to the byte branch.
   */
  fun formatFileSize(fileSize: Long, maxFractionDigits: Int): String {
    val format = DecimalFormat().apply {
      decimalFormatSymbols = DecimalFormatSymbols().apply {
        decimalSeparator = '.'
      }
      roundingMode = RoundingMode.FLOOR
      setMaximumFractionDigits(maxFractionDigits)
    }
    return when (fileSize) {
      in (TB .. Long.MAX_VALUE) -> format.format(fileSize.toDouble() / TB) + TB_POSTFIX
      in (GB .. TB) -> format.format(fileSize.toDouble() / GB) + GB_POSTFIX
      in (MB .. GB) -> format.format(fileSize.toDouble() / MB) + MB_POSTFIX
      in (KB .. MB) -> format.format(fileSize.toDouble() / KB) + KB_POSTFIX
      else -> fileSize.toString() + B_POSTFIX
    }
  }
  /**
   * A regular file counts as one entry of its own length. A path that is neither file nor
   * directory gives null.
   */
  fun directorySize(repositoryPath: File): DirectoryInfo? {
    val usableSpace = repositoryPath.usableSpace
    if (repositoryPath.isFile) return DirectoryInfo(max(0L, repositoryPath.length()), 1, usableSpace)
    if (!repositoryPath.isDirectory) return null
    try {
      // Atomics act as mutable holders that the anonymous visitor can update.
      val total = AtomicLong()
      val filesCount = AtomicInteger()
      val failed = AtomicBoolean()
      val visitor = object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
          total.addAndGet(attrs.size())
          filesCount.incrementAndGet()
          return FileVisitResult.CONTINUE
        }
        override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
          failed.set(true)
          // The first unreadable entry stops the walk. The failed flag then turns the whole result
          // into null rather than a partial total.
          return FileVisitResult.TERMINATE
        }
      }
      Files.walkFileTree(repositoryPath.toPath(), visitor)
      if (!failed.get()) return DirectoryInfo(total.get(), filesCount.get(), usableSpace)
    }
    catch (e: IOException) {
      // Walk errors are logged and end in null.
      Logger.warn(e, decodedStrings[15] + e.message)
    }
    return null
  }
  /**
   * Creates parent directories, throwing if that fails, then overwrites the file and forces it to
   * storage before the stream closes. Afterwards, if ApplicationManagerImpl.xmlFlag is set,
   * xmlFlag becomes the inverse of its value on entry.
   */
  @Throws(IOException::class)
  fun writeAndFlush(file: File, data: ByteArray) {
    val controlFlag = xmlFlag
    val parentFile = file.parentFile
    if (parentFile != null) {
      mkdirs(parentFile)
    }
    FileOutputStream(file).use {
      it.write(data)
      flush(it)
    }
    if (ApplicationManagerImpl.xmlFlag) {
      xmlFlag = !controlFlag
    }
  }
  /**
   * Flushes each non-null stream in order, logging and swallowing any Throwable so one failure
   * does not skip the rest. With xmlFlag false on entry, it stops at the first failure.
   */
  fun flushAndCatch(vararg streams: OutputStream?) {
    val controlFlag = xmlFlag
    for (stream in streams) {
      try {
        if (stream != null) {
          stream.flush()
        }
      }
      catch (t: Throwable) {
        Logger.info(t, decodedStrings[28] + t.message)
        if (!controlFlag) break
      }
    }
  }
  @Throws(IOException::class)
  fun flush(fos: FileOutputStream) {
    // force(true) pushes both content and metadata; sync then flushes the descriptor. Either
    // throws IOException on failure.
    fos.channel.force(true)
    fos.fd.sync()
  }
  interface Counter {
    fun inc(count: Long)
  }
  /**
   * Adapts an AtomicLong to Counter so both countingStream overloads share one implementation.
   */
  private fun fromAtomicLong(counter: AtomicLong): Counter {
    return object : Counter {
      override fun inc(count: Long) {
        counter.addAndGet(count)
      }
    }
  }
  fun countingStream(stream: InputStream, counter: AtomicLong): InputStream {
    return countingStream(stream, fromAtomicLong(counter))
  }
  fun countingStream(stream: OutputStream, counter: AtomicLong): OutputStream {
    return countingStream(stream, fromAtomicLong(counter))
  }
  /**
   * Counts only bytes actually delivered: end of stream (-1) and zero-length reads add nothing.
   * skip is not counted.
   */
  fun countingStream(stream: InputStream, counter: Counter): InputStream {
    return object : FilterInputStream(stream) {
      override fun read(): Int {
        val b = super.read()
        if (b != -1) counter.inc(1L)
        return b
      }
      override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        if (n > 0) counter.inc(n.toLong())
        return n
      }
    }
  }
  /**
   * The counter moves only after the underlying write returns, so a throwing write is not counted.
   */
  fun countingStream(stream: OutputStream, counter: Counter): OutputStream {
    return object : FilterOutputStream(stream) {
      override fun write(b: Int) {
        out.write(b)
        counter.inc(1L)
      }
      override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
        counter.inc(len.toLong())
      }
    }
  }
  /**
   * Accepts and drops every byte.
   */
  fun nullOutputStream(): OutputStream {
    return object : OutputStream() {
      override fun write(b: Int) {
      }
      override fun write(b: ByteArray) {
      }
      override fun write(b: ByteArray, off: Int, len: Int) {
      }
    }
  }
  /**
   * flush is not overridden and so does nothing. close flushes os through flushAndCatch and never
   * closes it.
   */
  fun noFlushAndFlushOnCloseOutputStream(os: OutputStream): OutputStream {
    return object : OutputStream() {
      override fun write(b: Int) {
        os.write(b)
      }
      override fun write(b: ByteArray, off: Int, len: Int) {
        os.write(b, off, len)
      }
      override fun close() {
        flushAndCatch(os)
      }
    }
  }
  /**
   * Reports end of stream on every read.
   */
  fun nullInputStream(): InputStream {
    return object : InputStream() {
      override fun read(): Int {
        return -1
      }
    }
  }
  fun streamFromBytes(buff: ByteArray): InputStream {
    return ByteArrayInputStream(buff)
  }
  fun streamFromBytes(buff: ByteArray, off: Int, len: Int): InputStream {
    return ByteArrayInputStream(buff, off, len)
  }
  /**
   * Splits writes longer than buffSize into consecutive chunks: len 10 with buffSize 4 writes 4,
   * 4, then 2. Shorter writes pass through whole. close only flushes os.
   */
  fun limitMaxWriteSize(os: OutputStream, buffSize: Int): OutputStream {
    return object : OutputStream() {
      override fun write(b: Int) {
        os.write(b)
      }
      override fun write(b: ByteArray, off: Int, len: Int) {
        if (len > buffSize) {
          var offset = off
          var remaining = len
          while (remaining > 0) {
            val bufSize = minOf(buffSize, remaining)
            os.write(b, offset, bufSize)
            offset += bufSize
            remaining -= bufSize
          }
        }
        else {
          os.write(b, off, len)
        }
      }
      override fun close() {
        flushAndCatch(os)
      }
    }
  }
  @JvmStatic
  val xmlFlagOff: Boolean
    get() = !xmlFlag
  /**
   * Copies the string into a fresh array. A one-character string also gets an extra XOR with 41
   * before the keyed pass.
   */
  private fun toCharBuffer(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
      cs[0] = (cs[0].code xor 41).toChar()
    }
    return cs
  }
  /**
   * Each character is XORed with i XOR one of seven constants, chosen by position mod 7. The
   * result is interned.
   */
  private fun applyXorKey(i: Int, cs: CharArray): String {
    var j = 0
    val length = cs.size
    while (length > j) {
      cs[j] = (cs[j].code xor (i xor when (j % 7) {
        0 -> 58
        1 -> 91
        2 -> 52
        3 -> 111
        4 -> 115
        5 -> 77
        else -> 41
      })).toChar()
      j += 1
    }
    return String(cs).intern()
  }
  // Each encoded block holds length-prefixed chunks; the first chunk length is given up front
  private fun decodeStrings(): Array<String> {
    // 41 slots, filled in order across both blocks.
    val ss = Array(41) {""}
    var count = 0
    var s = ""
    var length = s.length
    var chunkLength = 7
    var i = -1
    var key = 81
    var lastBlock = false
    while (true) {
      i++
      ss[count++] = applyXorKey(key, toCharBuffer(s.substring(i, i + chunkLength)))
      // i now sits on the next chunk's length character; the i++ at the top of the loop steps past
      // it.
      i += chunkLength
      if (i < length) {
        chunkLength = s[i].code
      }
      else if (!lastBlock) {
        s = ""
        length = s.length
        chunkLength = 40
        i = -1
        key = 24
        lastBlock = true
      }
      else {
        return ss
      }
    }
  }
}
