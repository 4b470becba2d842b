package com.jetbrains.toolbox

import java.io.File
import java.time.Duration
import java.time.Instant
import org.tinylog.kotlin.Logger

private val NAMES_KEYS = intArrayOf(24, 84, 120, 94, 105, 16, 17)

private val SUFFIX_KEYS = intArrayOf(34, 92, 102, 62, 50, 20, 78)

private fun xorKeyChars(s: String, flip: Int): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor flip).toChar()
    }
    return cs
}

private fun decodeString(key: Int, cs: CharArray, keys: IntArray): String {
    val length = cs.size
    var index = 0
    while (true) {
        if (length <= index) return String(cs).intern()
        val c = cs[index]
        cs[index] = (c.code xor (key xor keys[index % 7])).toChar()
        index++
    }
}

/**
 * Decodes the chunks packed in [s]: the first one is [firstLength] chars long,
 * every following one is preceded by a char holding its length.
 */
private fun decodeChunks(s: String, firstLength: Int, key: Int, flip: Int, keys: IntArray): List<String> {
    val result = ArrayList<String>()
    var chunkLength = firstLength
    var pos = -1
    while (true) {
        pos++
        result += decodeString(key, xorKeyChars(s.substring(pos, pos + chunkLength), flip), keys)
        pos += chunkLength
        if (pos >= s.length) break
        chunkLength = s[pos].code
    }
    return result
}

private fun decodeNames(): Array<String> =
    (decodeChunks("", 28, 88, 0x11, NAMES_KEYS) + decodeChunks("", 7, 106, 0x11, NAMES_KEYS)).toTypedArray()

private val names: Array<String> = decodeNames()

private val logFileSuffix = decodeChunks("", 6, 109, 0x4e, SUFFIX_KEYS)[0]

/**
 * Number of the newest log files with [logFileSuffix] that are kept.
 */
private const val MAX_LOGS_COUNT = 2

private val MAX_LOGS_AGE = Duration.ofDays(14)

/**
 * Directory containing the logs.
 */
val LogsDirectory: File = if (OS.isMac) {
    StandardPaths.home.div(names[14]).div(names[8]).div(names[1]).div(names[11])
} else {
    StandardPaths.appLocalDataLocationFile.div(names[3])
}

/**
 * Cleans up the logs in [dir].
 *
 * Deletes the files of the current process, keeps only the [MAX_LOGS_COUNT] newest log files with [logFileSuffix]
 * and deletes every file older than [MAX_LOGS_AGE]. Files inside the toolbox log folder are left alone.
 */
fun cleanupLogsFolder(dir: File) {
    /**
     * Delete the files named after the current process
     */
    runCatching {
        dir.div("${names[9]}${ProcessHandle.current().pid()}${names[13]}").delete()
        dir.div("${names[4]}${ProcessHandle.current().pid()}${names[2]}").delete()
    }

    val toolboxLog = LogsDirectory.div(names[5]).canonicalPath
    try {
        /**
         * Collect all files outside the toolbox log folder with their modification time
         */
        val allLogFiles: Sequence<Pair<File, Instant>> = dir.walkBottomUp()
                .filterNot { it.canonicalPath.startsWith(toolboxLog) }
                .map { logFile ->
                    logFile to runCatching {
                        Instant.ofEpochMilli(logFile.lastModified())
                    }.getOrElse { Instant.now() }
                }

        /**
         * Skip the [MAX_LOGS_COUNT] newest log files
         */
        val logsToDelete = allLogFiles.filter { (logFile, _) -> logFile.name.endsWith(logFileSuffix) }
                .sortedByDescending { (_, timestamp) -> timestamp }
                .drop(MAX_LOGS_COUNT)

        /**
         * Delete the remaining ones
         */
        logsToDelete.forEach { (logFile: File, _) ->
            Logger.info(names[7] + logFile + names[12])
            runCatching { logFile.delete() }
        }

        /**
         * Delete files older than [MAX_LOGS_AGE]
         */
        allLogFiles.filter { (_, timestamp) ->
            Duration.between(timestamp, Instant.now()) > MAX_LOGS_AGE
        }.forEach { (logFile, _) ->
            Logger.info("${names[15]}${logFile}${names[10]}")

            runCatching { logFile.delete() }
        }
    } catch (ex: Throwable) {
        Logger.warn(ex, names[0] + ex.message)
    }
}
