/*
 * Builds the text of a launcher script that starts an installed application on the current
 * operating system. generateShellScript creates a header from the build version and the current
 * time, then hands it to one of three private builders chosen by OS. Each builder finds the
 * application's executable, checks that it exists, and places its path between fixed text
 * fragments. All fixed text comes from the strings table, which init fills once before any method
 * runs, so the hard-coded indices depend on the table's order. Any lookup failure throws
 * IllegalStateException instead of returning a script.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import java.io.File
import java.time.LocalDateTime

object OSShellLaunchersGenerator {

    // Encoded string table, decoded once when the object is loaded
    private val strings: Array<String>

    /**
     * Fills 29 slots in order. Each chunk is read just after offset, and the character after a
     * chunk gives the length of the next one. When the first packed text runs out, the state
     * resets to a second text with its own first length and key, and the flag makes the second
     * run-out end the loop.
     */
    init {
        val decoded = arrayOfNulls<String>(29)
        var count = 0
        var packed = ""
        var packedLength = packed.length
        var chunkLength = '\u01a1'.code
        var offset = -1
        var key = 114
        var secondPart = false
        while (true) {
            offset++
            decoded[count++] = decode(key, unmask(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < packedLength) {
                chunkLength = packed[offset].code
                continue
            }
            if (secondPart) {
                break
            }
            packed = ""
            packedLength = packed.length
            chunkLength = '\u000b'.code
            offset = -1
            key = 50
            secondPart = true
        }
        // The cast relies on the loop having filled every one of the 29 slots.
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    fun generateShellScript(item: LocalFeedItem): String {
        val version = Build.applicationFullNameVersion
        // Because LocalDateTime.now() is part of the header, each call produces different script
        // text.
        val withLove = strings[20] + version + strings[13] + LocalDateTime.now()

        // The first matching OS check wins, and any OS that is not recognised throws.
        return when {
            OS.isWindows -> generateShellScriptWindows(item, withLove)
            OS.isLinux -> generateShellScriptLinux(item, withLove)
            OS.isMac -> generateShellScriptMac(item, withLove)
            else -> throw IllegalStateException(strings[27])
        }
    }

    private fun generateShellScriptWindows(item: LocalFeedItem,
                                           withLove: String): String {
        // Joins the package command under installDir, so a relative command resolves inside the
        // installation.
        val scriptTarget = File(item.installDir) / item.feedItem.`package`.command
        if (scriptTarget.exists().not()) {
            throw IllegalStateException(
                strings[1] + item.feedItem.presentableFullNameAndVersionAndBuild + strings[21] + item.applicationDir)
        }
        // Formats the absolute path through Win32Integration as a one-element argument list before
        // it is spliced into the script.
        val batFileContent = Win32Integration.convertArgListToString(listOf(scriptTarget.absolutePath))
        // trimMargin strips each line's indentation up to the margin character, which the Linux
        // script does not get.
        return (strings[19] + withLove + strings[0] + batFileContent + strings[17]).trimMargin()
    }

    private fun generateShellScriptLinux(item: LocalFeedItem,
                                         withLove: String): String {
        val command = File(item.installDir) / item.feedItem.`package`.command
        if (command.exists().not()) {
            throw IllegalStateException(strings[11] + item.installDir)
        }
        return strings[23] + withLove + strings[12] + command.absolutePath + strings[15]
    }

    private fun generateShellScriptMac(item: LocalFeedItem,
                                       withLove: String): String {
        val packageType = item.feedItem.`package`.type

        val path = item.applicationDir

        // A Dmg whose application directory exists and ends in the fixed suffix uses the
        // executable resolved from its plist, and any other Dmg throws. A Zip resolves the command
        // under installDir, and every other package type throws.
        val commandPath = when {
            packageType == ApplicationPackageType.Dmg && path.exists() && path.absolutePath.endsWith(
                strings[16]) -> {

                PlistHelper.resolveExecutablePath(path)?.absolutePath ?: throw IllegalStateException(
                    strings[9] + path)
            }
            packageType == ApplicationPackageType.Dmg -> {
                throw IllegalStateException(strings[11] + path)
            }
            packageType == ApplicationPackageType.Zip -> {
                val command = item.feedItem.`package`.command
                val commandPath = getPathUnderRootDirectory(File(item.installDir), command)
                // canonicalPath resolves dot segments and symbolic links, so the existence check
                // and the script both use the real location.
                val absolutePath = commandPath.canonicalPath
                val scriptTarget = File(absolutePath)
                if (scriptTarget.exists().not()) {
                    throw IllegalStateException(strings[14] + absolutePath + strings[5])
                }
                absolutePath
            }
            else -> {
                throw IllegalStateException(strings[22] + packageType)
            }
        }.orEmpty()


        // Catches an empty path, for example one resolved from the plist, which orEmpty leaves as
        // empty.
        if (commandPath.isEmpty()) {
            throw IllegalStateException(strings[10] + path)
        }

        // the launch command depends on the application's major version order
        val launchCommand = if (item.feedItem.majorVersion.order < 201000) {
            strings[3] + commandPath + strings[4]
        }
        else {
            strings[6] + commandPath + strings[25]
        }

        return (strings[24] + withLove + strings[28] + launchCommand + strings[26]).trimMargin()

    }

    /**
     * Only a value shorter than two characters has its character XORed with 0x42; longer values
     * are returned unchanged.
     */
    private fun unmask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x42).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles through seven values by character position and is combined with the
            // key before each XOR.
            val mask = when (index % 7) {
                0 -> 117
                1 -> 82
                2 -> 121
                3 -> 23
                4 -> 86
                5 -> 28
                else -> 66
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled instance of the decoded text.
        return String(chars).intern()
    }

}
