/*
 * Launches one locally installed feed item as a process, picking the launch route from the
 * platform and from the item's package description: an explicit command under the install
 * directory, a macOS application bundle, or a single Windows executable found in the install
 * directory. Every route ends in executeProcess, which either waits for the process or forks it
 * with a run-as mode taken from the item or its channel settings. The log and error text comes
 * from a shared string table that the companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import java.io.File
import org.tinylog.kotlin.Logger

class ApplicationRunAction(private val item: LocalFeedItem, private val appSettings: ChannelSettingsManager) {


    /**
     * On macOS the bundle launch is tried first whatever the package type; if it throws, the
     * failure is logged and the normal type-based choice below still runs, so a Dmg package can
     * reach dmg_execute a second time.
     */
    fun start(arguments: List<String>, wait: Boolean = false, background: Boolean = false, additionalEnvironment: Map<String, String> = emptyMap()) {
        val feedItem = item.feedItem
        val installDir = item.installDir
        Logger.info("${strings[27]}$feedItem${strings[12]}$installDir${strings[6]}$arguments")
        if (OS.isMac()) {
            try {
                return dmg_execute(arguments, wait, background, additionalEnvironment)
            } catch (e: Throwable) {
                Logger.info("${strings[15]}${item.applicationDir}${strings[0]}${e.message}")
            }
        }


        val ap = item.feedItem.`package`
        val command = ap.command
        // A non-empty command takes priority over the package type.
        if (command != "") {
            return execute_command(command, arguments, wait, additionalEnvironment)
        } else if (ap.type == ApplicationPackageType.Dmg) {
            return dmg_execute(arguments, wait, background, additionalEnvironment)
        } else if (ap.type == ApplicationPackageType.Run) {
        } else if (ap.type == ApplicationPackageType.Copy) {
        } else {
            val ap_json = ap.toJson()
            Logger.error("${strings[10]}$ap_json")
            errorResult("${strings[16]}${ap.type}${strings[9]}")
        }

        execute_run(arguments, wait, additionalEnvironment)
    }


    fun startActivateFrame() {
        return start(listOf())
    }

    /**
     * The path must exist before launch; it is then passed as the only caller argument.
     */
    fun startActivateProject(projectPath: String) {
        if (!File(projectPath).exists()) {
            throw Exception(strings[2] + projectPath)
        }
        return start(listOf(projectPath))
    }

    fun startActivateProtocol(url: String) {
        return start(listOf(url))
    }

    companion object {
        /**
         * Built once when the companion is initialised; every message in the class is looked up
         * here by index, and indices 0 through 32 are used.
         */
        private val strings = decodeStrings()

        // Builds the encoded message table used by this class.
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(33)
            var index = 0
            var data = ""
            var length = "".length
            var chunk = '\t'.code
            var offset = -1
            // Each entry is a length-prefixed run: the character at offset gives the run's length
            // as its char code, and the run follows it. The first block is read with key 97. When
            // it is used up, the reader switches to a second block with key 34, and stage 0 marks
            // that block. The table is returned once the second block is used up.
            outer@ while (true) {
                var key = 97
                offset++
                var part = data.substring(offset, offset + chunk)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, decodeChars(part))
                    if (stage == 0) {
                        table[index++] = decoded
                        offset += chunk
                        if (offset < length) {
                            chunk = data[offset].code
                        } else {
                            @Suppress("UNCHECKED_CAST")
                            return table as Array<String>
                        }
                    } else {
                        table[index++] = decoded
                        offset += chunk
                        if (offset < length) {
                            chunk = data[offset].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunk = '0'.code
                        offset = -1
                    }
                    key = 34
                    offset++
                    part = data.substring(offset, offset + chunk)
                    stage = 0
                }
            }
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character run gets an extra XOR with 3 before the shared key step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask that cycles through seven values by
         * position. For example, with key 97 at index 0 the character is XORed with 97 xor 74 =
         * 43. Results are interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 74
                    1 -> 97
                    2 -> 100
                    3 -> 117
                    4 -> 30
                    5 -> 100
                    else -> 3
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    private fun dmg_execute(
        arguments: List<String>,
        wait: Boolean,
        background: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        if (!OS.isMac()) {
            errorResult(strings[5])
        }
        val inst = File(item.installDir)
        if (!inst.exists()) {
            errorResult(strings[3] + inst.canonicalPath)
        }
        val app: File
        // The bundle is either searched for under the install directory or must be the install
        // directory itself, whose path has to end with the suffix in strings[13].
        if (item.feedItem.`package`.lookingAppUnderInstallDir) {
            app = getMacAppUnderDirectory(inst)
        } else {
            if (!inst.canonicalPath.endsWith(strings[13])) {
                errorResult(strings[20] + inst.canonicalPath)
            }
            app = inst
        }


        Logger.debug("${strings[30]}$app")
        // A background launch runs the bundle's executable directly. Package arguments are added
        // only when the caller passed arguments; with no caller arguments the list is empty. If no
        // executable is resolved, the code falls through to the routes below.
        if (background) {
            val executablePath = PlistHelper.resolveExecutablePath(item.applicationDir)
            if (executablePath != null) {
                val args = if (arguments.isNotEmpty()) item.feedItem.`package`.arguments + arguments else listOf()
                executeProcess(executablePath, args, wait, additionalEnvironment)
                return
            }
        }
        val command = item.feedItem.`package`.command
        if (command.isNotEmpty()) {
            // The command is looked up under the application directory first; if that file is
            // missing, the executable named by the bundle's metadata is used instead.
            var executablePath: File? = item.applicationDir / command
            if (!executablePath!!.exists()) {
                executablePath = PlistHelper.resolveExecutablePath(item.applicationDir)
            }
            if (executablePath != null) {
                return executeProcess(executablePath, item.feedItem.`package`.arguments + arguments, wait, additionalEnvironment)
            }
        }

        // The last route hands the bundle path to the fixed launcher in strings[21]. Caller and
        // package arguments are added after the separator in strings[8], and only when the caller
        // passed arguments.
        val args = mutableListOf(strings[32], app.canonicalPath)
        if (arguments.isNotEmpty()) {
            args.add(strings[8])
            args.addAll(item.feedItem.`package`.arguments)
            args.addAll(arguments)
        }

        executeProcess(File(strings[21]), args, wait, additionalEnvironment)
    }

    private fun execute_command(
        execPath: String,
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        // The command path is resolved relative to the install directory, and the package's own
        // arguments come before the caller's.
        val executablePath = getPathUnderRootDirectory(File(item.installDir), execPath)

        executeProcess(
            executablePath,
            item.feedItem.`package`.arguments + arguments,
            wait,
            additionalEnvironment
        )
    }

    private fun execute_run(
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        if (!OS.isWindows()) {
            errorResult(strings[31])
        }
        val inst = File(item.installDir)
        if (!inst.exists()) {
            errorResult(strings[18] + inst.canonicalPath)
        }

        // Exactly one matching file is required. If there are none, two or more, or the listing
        // fails (null), the message lists the matches or ends in "null".
        val executables = inst.listFiles { it.name.endsWith(strings[24]) }

        if (executables == null || executables.size != 1) {
            val msg = strings[28] + executables?.joinToString(strings[11])
            Logger.debug(msg)

            errorResult(msg)
        }

        val executablePath = executables.first()
        Logger.debug("${strings[4]}$executablePath")

        executeProcess(
            executablePath,
            item.feedItem.`package`.arguments + arguments,
            wait,
            additionalEnvironment
        )
    }

    private fun executeProcess(
        path: File,
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        // The process runs in the folder that holds the executable.
        val workingDir = path.parentFile

        // Only a forked launch carries a run-as mode; a waited launch never asks for elevation.
        if (wait) {
            Processes.executeProcessAndWait(path, arguments, workingDir, additionalEnvironment)
        } else {
            val runAsAdmin = isRunAsAdministrator()
            Processes.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAsAdmin)
        }
    }

    private fun isRunAsAdministrator(): Processes.RunAsMode {
        // The item's own flag wins. Otherwise the saved channel settings decide, and a missing
        // setting means the process runs as the user.
        if (item.runAsAdministrator) {
            return Processes.RunAsMode.RunAsAdministrator
        }
        val needToRunAsAdmin = appSettings.loadChannelSettings(item)
        return if (needToRunAsAdmin == null) {
            Processes.RunAsMode.RunAsUser
        } else {
            if (needToRunAsAdmin.runAsAdmin) Processes.RunAsMode.RunAsAdministrator else Processes.RunAsMode.RunAsUser
        }
    }

}
