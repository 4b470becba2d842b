/*
 * Helpers for file system work (copying, moving, deleting, measuring directories, confining paths
 * under a root, reading desktop entry files), Windows icon extraction, URI query parsing and a
 * millisecond duration tracer. Message text, regex patterns and lookup keys come from the private
 * strings table, which is filled once when the file's top-level state is initialised. moveFile
 * tries a plain rename, then on Windows MoveFileEx, then copyRecursively followed by deleting the
 * source. iconsCache is the only mutable state shared across calls.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.util.DirectoryInfo
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinDef
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

const val CUSTOM_NAME_MAX_LENGTH = 90
const val SHELL_LINK_NAME_MAX_LENGTH = 140

/**
 * Both mask arrays must stay exactly seven long, because decode picks an entry with index % 7.
 */
private val STRING_MASKS = intArrayOf(99, 7, 77, 23, 52, 120, 97)
private val TRACER_MASKS = intArrayOf(79, 52, 49, 45, 125, 95, 100)

/**
 * Only a one-character input has shortMask XORed into it; longer text comes back as an unchanged
 * char array.
 */
private fun unmask(text: String, shortMask: Int): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor shortMask).toChar()
    }
    return chars
}

/**
 * Each char is XORed in place with key xor masks[index % 7]; for key 84 and mask 99 that is 84 xor
 * 99 = 55. The result is interned, so equal entries share one instance.
 */
private fun decode(key: Int, chars: CharArray, masks: IntArray): String {
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
    }
    return String(chars).intern()
}

// Encoded string table: two blocks, the first decoded with key 84 and the second with key 44.
private val strings: Array<String> = run {
    // Ninety slots are allocated, and the highest index read elsewhere is strings[89].
    val table = arrayOfNulls<String>(90)
    var count = 0
    var data = ""
    var chunk = 17
    var offset = -1
    var key = 84
    while (true) {
        // Every record is followed by one char whose code gives the next record's length. Starting
        // from offset -1, the first pass reads chunk 17 at [0,17) and then takes the length from
        // data[17]; the next record starts at 18.
        offset++
        table[count++] = decode(key, unmask(data.substring(offset, offset + chunk), 0x61), STRING_MASKS)
        offset += chunk
        if (offset < data.length) {
            chunk = data[offset].code
        } else if (key == 84) {
            data = ""
            chunk = 9
            offset = -1
            key = 44
        } else {
            break
        }
    }
    // The cast is unchecked, so the two blocks together must fill every slot; any slot left
    // unfilled stays null behind a non-null type.
    @Suppress("UNCHECKED_CAST")
    (table as Array<String>)
}

fun File.isEmptyDirectory(): Boolean {
    return when {
        // use closes the directory stream, and any() stops at the first entry, so large
        // directories are not listed in full.
        !this.isDirectory -> false
        else -> Files.newDirectoryStream(this.toPath()).use { entries -> !entries.any() }
    }
}

fun findVsFeedItem(localDetectedFeed: List<LocalFeedItem>, vsId: String): LocalFeedItem? {
    // singleOrNull also returns null when two or more items share the type, not only when none
    // matches.
    return localDetectedFeed.singleOrNull { localFeedItem -> localFeedItem.applicationType == vsId }
}

fun syncTimestamp(fromFile: File, toFile: File) {
    val timestamp = fromFile.lastModified()
    if (timestamp >= 0) {
        toFile.setLastModified(timestamp)
    }
}

/**
 * Copies [sourcePath] into [targetPath] entry by entry, falling back to [File.copyRecursively] on failure.
 */
fun copyRecursively(
    sourcePath: File,
    targetPath: File,
    syncTimestamp: Boolean = false
) {
    try {
        if (sourcePath.isDirectory && !targetPath.exists()) targetPath.mkdirs()

        // walkTopDown yields a directory before its contents, so each target folder exists before
        // files are copied into it.
        sourcePath.walkTopDown().forEach { file ->
            val relativeSourcePath = file.toRelativeString(sourcePath)

            val newEntryFile = targetPath.div(relativeSourcePath)

            if (!file.isDirectory()) {
                // REPLACE_EXISTING is not passed, so an entry that already exists in the target
                // throws and sends control to the fallback. NOFOLLOW_LINKS copies symlinks as
                // links.
                Files.copy(
                    file.toPath(),
                    newEntryFile.toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES,
                    LinkOption.NOFOLLOW_LINKS
                )
            } else {
                newEntryFile.mkdirs()
            }
        }

        if (syncTimestamp) {
            syncTimestamp(sourcePath, targetPath)
        }
    } catch (e: Throwable) {
        Logger.error(e, "${strings[43]}$sourcePath${strings[59]}$targetPath${strings[67]}${e.message}${strings[8]}")
        // The fallback does not sync timestamps. Any exception it throws reaches the caller.
        sourcePath.copyRecursively(targetPath)
    }
}

private fun max(first: Instant, second: Instant): Instant = if (first.isAfter(second)) first else second

fun getDirectoryInfo(directory: File): DirectoryInfo {
    var totalSize = 0L
    var filesCount = 0
    var totalLastModified: Instant = Instant.EPOCH
    var totalLastAccessed: Instant = Instant.EPOCH

    // Symlinks are not followed, and the root's own times count through preVisitDirectory. A
    // missing directory only reaches visitFileFailed, giving size 0, count 0 and EPOCH.
    Files.walkFileTree(directory.toPath(), object : FileVisitor<Path> {
        override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes): FileVisitResult {
            totalLastModified = max(totalLastModified, attrs.lastModifiedTime().toInstant())
            totalLastAccessed = max(totalLastAccessed, attrs.lastAccessTime().toInstant())

            return FileVisitResult.CONTINUE
        }

        override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
            totalSize += attrs.size()
            filesCount++
            totalLastModified = max(totalLastModified, attrs.lastModifiedTime().toInstant())
            totalLastAccessed = max(totalLastAccessed, attrs.lastAccessTime().toInstant())

            return FileVisitResult.CONTINUE
        }

        override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult {
            return FileVisitResult.CONTINUE  // continue traversal
        }

        override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult {
            return FileVisitResult.CONTINUE  // continue traversal
        }
    })

    return DirectoryInfo(
        totalSize, filesCount, directory.freeSpace, totalLastModified
    )
}

/**
 * Built once at load; on Windows a further pattern part is appended.
 */
private val allowedFilenameCharsRegexp = "${strings[61]}${if (OS.isWindows) strings[66] else ""}".toRegex()
fun isAllowedFilename(filename: String): Boolean {
    if (filename.isEmpty()) return false
    if (filename.length > SHELL_LINK_NAME_MAX_LENGTH) return false

    // matches needs the whole name to fit the pattern, not just a substring.
    return allowedFilenameCharsRegexp.matches(filename)
}

fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
    if (sourcePath.renameTo(targetPath)) {
        // direct move succeeded
        return
    }

    if (OS.isWindows) {
        // DWORD 1 is MOVEFILE_REPLACE_EXISTING, so an existing target is overwritten; canonical
        // paths give Win32 fully resolved names.
        if (Kernel32.INSTANCE.MoveFileEx(
                sourcePath.canonicalPath,
                targetPath.canonicalPath,
                WinDef.DWORD(1L)
            )
        ) {
            return
        } else {
            // log the error but don't fail yet
            val errorMessage = Kernel32Util.getLastErrorMessage()
            Logger.error("${strings[19]}$sourcePath${strings[21]}$targetPath${strings[27]}$errorMessage")
        }
    }

    if (!copyAsLastAttempt) {
        throw java.lang.Exception("${strings[50]}$sourcePath${strings[59]}$targetPath")
    }

    // try to move via copy as a last attempt
    try {
        // Timestamps are synced onto the copy. Failures from the copy or the delete are rewrapped
        // with the original as cause.
        copyRecursively(
            sourcePath,
            targetPath,
            true,
        )

        sourcePath.deleteRecursively()
    } catch (e: Throwable) {
        throw java.lang.Exception("${strings[0]}$sourcePath${strings[59]}$targetPath${strings[67]}${e.message}", e)
    }
}

/**
 * Uses the default copyAsLastAttempt = true, so the copy fallback is allowed.
 */
fun File.moveFile(destination: File) = moveFile(this, destination)

fun copyFile(fromFile: File, toFile: File, syncTimestamp: Boolean = false) {
    // copyTo uses overwrite = false, so an existing toFile throws before any timestamp or
    // permission step.
    fromFile.copyTo(toFile)

    if (syncTimestamp) {
        syncTimestamp(fromFile, toFile)
    }

    if (!OS.isWindows && fromFile.canExecute()) {
        // ownerOnly = true gives execute permission to the owner only.
        toFile.setExecutable(true, true)
    }
}

fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
    if (strings[42] in relativePath || "" in relativePath) {
        error("${strings[3]}$relativePath")
    }

    if (File(relativePath).isAbsolute) {
        error("${strings[17]}$relativePath")
    }

    // canonicalPath resolves "." and ".." and symlinks. For root /opt/apps and a link inside it
    // pointing to /tmp/x, the result starts with /tmp and fails the check below.
    val canonicalPath = File(rootDirectory, relativePath).canonicalPath

    // The prefix test ignores case only on Windows.
    if (!canonicalPath.startsWith(rootDirectory.canonicalPath, OS.isWindows)) {
        error("${strings[36]}$canonicalPath${strings[64]}${rootDirectory.path}")
    }

    return File(canonicalPath)
}

fun getMacAppUnderDirectory(directory: File): File {
    // listFiles returns null when the path is not a readable directory, which turns into the error
    // below.
    val apps = directory.listFiles { dir: File, name: String ->
        name.endsWith(strings[44]) && File(dir, name).isDirectory
    } ?: error("${strings[31]}$directory${strings[4]}")

    if (apps.isEmpty()) {
        error("${strings[84]}$directory")
    }

    if (apps.size > 1) {
        error("${strings[25]}$directory${strings[62]}${apps.joinToString { it.name }}")
    }

    // Exactly one matching directory must remain at this point; both empty and multiple results
    // were rejected above.
    return apps.single()
}

fun removeDirectoryRecursive(path: File) {
    // The Boolean from deleteRecursively is dropped, so callers cannot tell whether deletion was
    // partial.
    path.deleteRecursively()
}

/**
 * JvmName stops this extension and the two-argument-free function above from compiling to the same
 * static signature (File) and clashing.
 */
@JvmName("removeDirectoryRecursiveOf")
fun File.removeDirectoryRecursive() = removeDirectoryRecursive(this)

private val desktopFileSectionRegex = Regex(strings[76])

fun parseDesktopFile(file: File): Map<String, String> {
    fun String.isDesktopFileSection(): Boolean {
        return desktopFileSectionRegex.matchEntire(this) != null
    }

    if (!file.exists()) {
        return mapOf()
    }

    val desktopFileEntries = linkedMapOf<String, String>()

    // Lines before any section header are kept. Reading stops at the first header other than
    // strings[34].
    for (line in file.readLines()) {
        if (line.startsWith("") || line.isEmpty()) {
            continue
        }

        if (line.isDesktopFileSection()) {
            if (line == strings[34]) {
                continue
            } else {
                break
            }
        }

        // expect the line to look like "key=value"
        val parts = line.split('=', limit = 2)
        if (parts.size != 2) {
            Logger.warn("${strings[75]}$file${strings[45]}$line")
            continue
        }

        desktopFileEntries[parts[0]] = parts[1]
    }

    return desktopFileEntries
}

fun getPresentablePath(path: String): String {
    return getPresentablePath(
        File(
            path.replace(strings[72], StandardPaths.getHome().canonicalPath).replace(strings[9], "").replace(strings[79], "")
        )
    )
}

fun getPresentablePath(path: File): String {
    val canonicalPath = path.canonicalPath
    // replace removes every occurrence of the home path, so with home /home/u, /home/u/apps
    // becomes /apps. Windows paths are returned canonical but unchanged.
    return if (!OS.isWindows) canonicalPath.replace(StandardPaths.getHome().canonicalPath, "") else canonicalPath
}

private val iconsCache = ConcurrentHashMap<File, String>()

fun getIconUrlFromExe(exePath: File): String {
    // The non-local return "" leaves before getOrPut stores anything, so failures are not cached
    // and are retried on every call. getOrPut on a concurrent map is not atomic, so two threads
    // may both extract the icon.
    return iconsCache.getOrPut(exePath) {
        val bytes = try {
            Win32Integration.extractIcon(exePath.path) ?: return ""
        } catch (t: Throwable) {
            Logger.warn(t, "${strings[37]}$exePath")

            return ""
        }
        val iconType = if (Win32Integration.isPNG(bytes)) strings[16] else strings[58]
        // Builds a string of prefix, type, separator and the Base64 of the raw icon bytes.
        strings[28] + iconType + strings[71] + Base64.getEncoder().encodeToString(bytes)
    }
}

fun getProtocol(remoteUrl: String): String? {
    // Prefixes are tested in order and the first match wins; an unknown scheme gives null.
    return when {
        remoteUrl.startsWith(strings[12]) -> strings[81]
        remoteUrl.startsWith(strings[6]) -> strings[26]
        remoteUrl.startsWith(strings[35]) -> strings[20]
        remoteUrl.startsWith(strings[13]) -> strings[15]
        else -> null
    }
}

private val restrictedChars = Regex(strings[24])
fun replaceRestrictedCharsAndTruncate(string: String): String {
    if (string.isEmpty()) return ""

    // Matches are removed first and underscores trimmed next; the cut to 90 chars comes last, so a
    // cut can leave a trailing underscore.
    return string
        .replace(restrictedChars, "")
        .trimStart('_')
        .trimEnd('_')
        .take(CUSTOM_NAME_MAX_LENGTH)
}

/** Fires a signal that carries no value. */
suspend operator fun Signal<Unit>.invoke() = invoke(Unit)

/**
 * JvmName avoids a clash with the String-taking function above, since both compile to a static
 * method taking one String.
 */
@JvmName("replaceRestrictedCharsAndTruncateOf")
fun String.replaceRestrictedCharsAndTruncate() = replaceRestrictedCharsAndTruncate(this)

/**
 * Runs [action] and logs anything it throws, prefixed with [prefix].
 */
@Deprecated(message = "Please use local logger instead!")
fun catchAndLogException(prefix: String = strings[55], action: () -> Unit) {
    try {
        action()
    } catch (e: Throwable) {
        // Throwable includes Errors. A null message is printed as "null".
        Logger.error(e, "$prefix${e.message}")
    }
}

/**
 * EPOCH itself counts as invalid, and it is the value getDirectoryInfo returns when no times were
 * seen.
 */
fun Instant.isValid(): Boolean { return this.isAfter(Instant.EPOCH) }

/**
 * The size check comes first because zip stops at the shorter list; [1,2] against [1,2,3] would
 * otherwise pass.
 */
fun <T> List<T>.deepEquals(other: List<T>) = this.size == other.size
        && this.zip(other).all { pair ->
    pair.first == pair.second
}

/**
 * A missing query gives an empty map. Entries that do not split into exactly two parts are
 * dropped, and for a repeated name associate keeps the last value.
 */
fun URI.parseQuery() = this.query?.split("")
    // split into params pairs
    ?.map { param -> param.split("").map { URLDecoder.decode(it, Charsets.UTF_8) } }
    // drop invalid values
    ?.mapNotNull { params -> if (params.size == 2) params else null }
    // map to pair of <PARAM_NAME, PARAM_VALUE>
    ?.associate { params -> params[0] to params[1] }
    ?: mapOf()

fun URI.toOAuthResponse(): OAuth2Response {
    val params = parseQuery()
    // Six parameters are read by name; any one absent from the query is passed as null.
    return OAuth2Response(
        params[strings[65]],
        params[strings[89]],
        params[strings[10]],
        params[strings[1]],
        params[strings[23]],
        params[strings[30]],
    )
}

fun getDurationTracer(): () -> String {
    // The start time is taken when the tracer is created, not when it is first invoked.
    val start = Instant.now()

    class DurationTracer(private val start: Instant) : () -> String {

        private val unitSuffix = decode(82, unmask("", 0x64), TRACER_MASKS)

        override fun invoke(): String {
            val end = Instant.now()
            // Whole milliseconds are floored at 1, so a call made straight after creation still
            // reports 1.
            return "${Duration.between(start, end).toMillis().coerceAtLeast(1)}$unitSuffix"
        }
    }

    return DurationTracer(start)
}
