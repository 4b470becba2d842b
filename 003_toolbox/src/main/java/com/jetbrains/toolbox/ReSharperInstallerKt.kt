/*
 * Finds .NET tools installed for the current Windows user. It looks under a folder inside local
 * app data, reads a JSON manifest in each subdirectory, and turns each readable one into an
 * InstalledDotNetTool. Directories without a manifest, or whose manifest fails to parse, are
 * logged and skipped. Paths, keys and log texts all come from the strings table, which is decoded
 * once at load.
 */
@file:JvmName("ReSharperInstallerKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File
import org.tinylog.kotlin.Logger

// Encoded strings are stored in two blobs as length-prefixed chunks
private val strings: Array<String> = run {
    // Reads 16 entries from two blobs, the first starting with chunk length 4 and key 14, the
    // second with length 13 and key 45.
    val result = Array(16) { "" }
    var count = 0
    var blob = ""
    var length = blob.length
    var chunkLength = 4
    var position = -1
    var key = 14
    var lastBlob = false
    while (true) {
        position++
        result[count++] = decode(key, prepare(blob.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
            chunkLength = blob[position].code
            continue
        }
        if (lastBlob) {
            break
        }
        blob = ""
        length = blob.length
        chunkLength = 13
        position = -1
        key = 45
        lastBlob = true
    }
    result
}

internal fun detectInstalledDotNetTools(): List<InstalledDotNetTool> {
    // Resolves the local app data folder through the Windows Shell API via JNA, so this only works
    // on Windows.
    val localAppData = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData))
    val toolsDirDotNetBin = localAppData / strings[10] / strings[14]
    Logger.info(strings[11] + toolsDirDotNetBin)

    val results = mutableListOf<InstalledDotNetTool>()

    // listFiles returns null when the path is missing or not a directory, and the scan then gives
    // an empty list.
    val files = toolsDirDotNetBin.listFiles()
    if (files == null) {
        Logger.info(strings[12] + toolsDirDotNetBin)
        return emptyList()
    }
    for (dotNetBinDir in files) {
        val toolJson = dotNetBinDir / strings[13]
        if (!toolJson.exists()) {
            Logger.info(strings[4] + toolJson)
            continue
        }

        // runCatching traps any parse error, missing key or wrong type, so one bad manifest does
        // not end the scan.
        kotlin.runCatching {
            val rootJson = parseJsonObject(toolJson.readBytes(), toolJson.path)
            val formatVersion = rootJson[strings[7]].toInt()
            val args = rootJson[strings[2]].toInt()

            val toolObj = rootJson[strings[1]].toObject()
            val packageName = toolObj[strings[15]].asString()
            val version = toolObj[strings[0]].asString()
            val apphost = toolObj[strings[3]].toInt()

            // A tool is added only after all six fields have been read.
            val detectedTool = InstalledDotNetTool(dotNetBinDir, formatVersion, args, packageName, version, apphost)
            Logger.info(strings[9] + detectedTool)
            results += detectedTool
        }.onFailure { ex ->
            Logger.warn(ex, strings[5] + dotNetBinDir)
        }
    }

    return results
}

private fun prepare(s: String): CharArray {
    val chars = s.toCharArray()
    // Chunks shorter than two characters get their first character XORed with 5.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 5).toChar()
    }
    return chars
}

/**
 * For example, index 3 uses mask 27, which with key 14 gives 14 xor 27 = 21.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 86
            1 -> 97
            2 -> 127
            3 -> 27
            4 -> 87
            5 -> 76
            else -> 5
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
