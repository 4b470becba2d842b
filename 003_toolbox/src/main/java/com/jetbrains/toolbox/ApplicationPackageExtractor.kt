/*
 * Installs a downloaded application package into a target directory, choosing an unpacking
 * strategy from the feed item's package type. Tar.gz, zip, NSIS and dmg archives are unpacked by
 * external tools run through executeProcess, while AppImage, Run and Copy packages are copied as a
 * single file. extract() is the entry point: it checks that both paths exist, then hands off to
 * exactly one *_execute method. Canonical source and target paths are computed once at
 * construction and reused in every command line. Zip and NSIS results are flattened afterwards by
 * stripDirectories, whereas tar.gz passes the strip count to the tool itself.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

/**
 * Holds one package's feed item, downloaded file and destination for a single install; none of the
 * fields change after construction.
 */
class ApplicationPackageExtractor constructor(private val item: RemoteFeedItem, private val sourceFile: File, private val targetDir: File) {
    /**
     * Both canonical paths are resolved when the object is built, so File.canonicalPath can throw
     * IOException from the constructor rather than from extract().
     */
    private val myNativeTargetDir: String = targetDir.canonicalPath

    private val myNativeSourcePath: String = sourceFile.canonicalPath

    /**
     * Extracts or copies [sourceFile] into [targetDir] according to the package type.
     * Unsupported package types are reported as errors.
     */
    fun extract() {
        Logger.debug(encodedStrings[0] + myNativeSourcePath + encodedStrings[29] + myNativeTargetDir)
        if (!targetDir.exists()) {
            // errorResult never returns normally: copyExecutable_execute and locate_7z_win32 end
            // on it without a return value, which Kotlin only accepts for a Nothing result, so a
            // missing directory stops the install here.
            errorResult(encodedStrings[6] + myNativeTargetDir + encodedStrings[2])
        }
        if (!sourceFile.exists()) {
            errorResult(encodedStrings[57] + sourceFile.name + encodedStrings[35])
        }
        // Each branch below returns after its handler, so only one strategy runs; the final copy
        // is reached only for Run and Copy, because any other type fails at the check before it.
        val type = item.`package`.type
        if (type == ApplicationPackageType.TarGz) {
            targz_execute()
            return
        }
        if (type == ApplicationPackageType.Zip) {
            zip_execute()
            return
        }
        if (type == ApplicationPackageType.Nsis) {
            nsis_extract_execute()
            return
        }
        if (type == ApplicationPackageType.Dmg) {
            dmg_execute()
            return
        }
        if (type == ApplicationPackageType.AppImage) {
            // An AppImage is copied under a build-based name, marked executable for the owner only
            // (second argument true), and then renamed to the package's command name in the same
            // directory.
            val file = File(copyExecutable_execute())
            if (!file.setExecutable(true, true)) {
                errorResult(encodedStrings[5] + file.name)
            }
            val commandFile = File(file.parent, item.`package`.command)
            if (!file.renameTo(commandFile)) {
                errorResult(encodedStrings[8] + file.name + encodedStrings[1] + commandFile)
            }
            return
        }
        if (type != ApplicationPackageType.Run && type != ApplicationPackageType.Copy) {
            errorResult(encodedStrings[51] + type)
        }
        copyExecutable_execute()
    }

    /**
     * Lifts the contents of each subdirectory of [targetDir] into it,
     * once per level to strip.
     */
    fun stripDirectories() {
        val impls = ApplicationHandler.applicationManagers()
        val stripDirectories = item.`package`.stripDirectories
        // Each pass moves the children of each top-level subdirectory up into targetDir and then
        // deletes the emptied subdirectory; for example, with a count of 1 and targetDir holding
        // only app-1.0/ with bin/ and lib/ inside, one pass leaves bin/ and lib/ directly in
        // targetDir. A count of zero or less does nothing.
        if (stripDirectories > 0) {
            var pass = 0
            while (pass < stripDirectories) {
                // The listing is taken again on every pass so that the next pass sees the
                // directories just lifted; a null listing ends the whole operation without an
                // error.
                val files = targetDir.listFiles()
                if (files == null) {
                    return
                }
                var fileIndex = 0
                val fileCount = files.size
                while (fileIndex < fileCount) {
                    val file = files[fileIndex]
                    fileIndex++
                    if (file.isDirectory) {
                        val children = file.listFiles()
                        if (children == null) {
                            return
                        }
                        var childIndex = 0
                        val childCount = children.size
                        while (childIndex < childCount) {
                            val child = children[childIndex]
                            childIndex++
                            moveFile(child, div(targetDir, child.name))
                            if (impls != null) {
                                break
                            }
                        }
                        // A failed recursive delete is only logged, and the directory stays in
                        // targetDir.
                        if (file.deleteRecursively()) {
                            continue
                        }
                        Logger.error(encodedStrings[38] + file)
                        if (impls == null) {
                            continue
                        }
                    }
                    moveFile(file, targetDir)
                    if (impls != null) {
                        break
                    }
                }
                pass++
                if (impls != null) {
                    return
                }
            }
        }
    }

    /**
     * Mounts the dmg file in a temporary directory, copies the `.app`
     * from it, and then unmounts it.
     */
    fun dmg_execute() {
        // Only macOS can mount the image; on other systems the call fails through errorResult.
        if (!OS.isMac) {
            errorResult(encodedStrings[64])
        }
        // When the lookup by name finds nothing, a fixed fallback path is used instead of failing.
        val hdiUtil = StandardPaths.findExecutable(encodedStrings[62]) ?: File(encodedStrings[13])
        // A fresh temporary directory serves as the mount point and is deleted on both the success
        // and the failure path below.
        val mountDir = Files.createTempDirectory(encodedStrings[28]).toFile()
        try {
            Logger.info(encodedStrings[9] + mountDir.canonicalPath)
            try {
                // Detaching first clears anything left mounted at this path; a fresh directory
                // normally has nothing mounted, so a failure here is expected and swallowed.
                dmg_unmount(hdiUtil, mountDir)
            } catch (e: Throwable) {
                // a failed unmount is ignored here
            }
            val errorPrefix = encodedStrings[14]
            try {
                val arguments = Array(9) {""}
                arguments[0] = encodedStrings[32]
                arguments[1] = encodedStrings[10]
                arguments[2] = encodedStrings[40]
                arguments[3] = encodedStrings[3]
                arguments[4] = encodedStrings[41]
                arguments[5] = encodedStrings[17]
                arguments[6] = encodedStrings[48]
                arguments[7] = mountDir.canonicalPath
                arguments[8] = myNativeSourcePath
                // The mount point and the image path are the last two arguments; any failure is
                // turned into errorResult carrying the tool's message and cause.
                executeProcess(hdiUtil, listOf(*arguments))
            } catch (e: Throwable) {
                errorResult(errorPrefix + encodedStrings[45] + e.message, e)
            }
            dmg_executeWithMount(mountDir)
        } catch (e: Throwable) {
            dmg_unmount(hdiUtil, mountDir)
            mountDir.delete()
            throw e
        }
        dmg_unmount(hdiUtil, mountDir)
        mountDir.delete()
    }

    /**
     * Copies the `.app` directory found in [mountedDir] to
     * [myTargetDir][myNativeTargetDir].
     */
    fun dmg_executeWithMount(mountedDir: File) {
        // getMacAppUnderDirectory picks the app bundle inside the mounted image; the copy runs
        // while it is still mounted, so dmg_execute detaches only after this returns.
        val macAppUnderDirectory = getMacAppUnderDirectory(mountedDir)
        val copyTool = StandardPaths.findExecutable(encodedStrings[46]) ?: File(encodedStrings[33])
        val errorPrefix = encodedStrings[21]
        try {
            val arguments = Array(3) {""}
            arguments[0] = encodedStrings[50]
            arguments[1] = macAppUnderDirectory.absolutePath
            arguments[2] = myNativeTargetDir
            executeProcess(copyTool, listOf(*arguments))
            return
        } catch (e: Throwable) {
            errorResult(errorPrefix + encodedStrings[24] + e.message, e)
        }
    }

    /**
     * Unmounts the image mounted at [dir].
     */
    fun dmg_unmount(hdiUtil: File, dir: File) {
        val arguments = Array(3) {""}
        arguments[0] = encodedStrings[56]
        arguments[1] = encodedStrings[63]
        arguments[2] = dir.canonicalPath
        executeProcess(hdiUtil, listOf(*arguments))
    }

    /**
     * Extract the application from the `tar.gz` archive.
     */
    fun targz_execute() {
        if (OS.isWindows) {
            targz_execute_win32()
            return
        }
        targz_execute_unix()
    }

    /**
     * Extract the application archive using  `7z`.
     */
    fun targz_execute_win32() {
        val sevenZip = locate_7z_win32()
        // The first 7z run unpacks into a temporary directory and must produce exactly one file,
        // which the second run then unpacks into targetDir.
        val tempDir = Files.createTempDirectory(encodedStrings[36]).toFile()
        try {
            val arguments = Array(4) {""}
            arguments[0] = ""
            arguments[1] = encodedStrings[25]
            arguments[2] = encodedStrings[37] + tempDir.canonicalPath
            arguments[3] = myNativeSourcePath
            executeProcess(sevenZip, listOf(*arguments))
            val entries = tempDir.list()
            // More or fewer than one entry is reported as an error that lists every name found.
            if (entries.size != 1) {
                errorResult(encodedStrings[44] + entries.joinToString(encodedStrings[53]))
            }
            val tarArguments = Array(4) {""}
            tarArguments[0] = ""
            tarArguments[1] = encodedStrings[25]
            tarArguments[2] = encodedStrings[37] + myNativeTargetDir
            tarArguments[3] = div(tempDir, entries.first()).absolutePath
            executeProcess(sevenZip, listOf(*tarArguments))
        } catch (e: Throwable) {
            // The temporary directory is removed whether the two runs succeed or fail.
            tempDir.deleteRecursively()
            throw e
        }
        tempDir.deleteRecursively()
    }

    /**
     * Extract the application from the `tar.gz` archive.
     */
    fun targz_execute_unix() {
        val arguments = Array(4) {""}
        arguments[0] = encodedStrings[4]
        arguments[1] = myNativeSourcePath
        arguments[2] = encodedStrings[18]
        arguments[3] = myNativeTargetDir
        var list: List<String> = listOf(*arguments)
        val stripDirectories = item.`package`.stripDirectories
        // Example: a strip count of 2 appends one extra argument made of a fixed prefix followed
        // by "2", so the tool drops the leading path components itself and tar.gz never calls
        // stripDirectories.
        if (stripDirectories > 0) {
            list = list + (encodedStrings[42] + stripDirectories)
        }
        // The !! throws NullPointerException when the tool cannot be found.
        val file = StandardPaths.findExecutable(encodedStrings[26])!!
        executeProcess(file, list)
    }

    /**
     * Extract the application from the `zip` archive.
     */
    fun zip_execute() {
        val impls = ApplicationHandler.applicationManagers()
        if (OS.isWindows) {
            sevenzip_execute_win32()
            if (impls != null) {
                zip_execute_unix()
            }
        } else {
            zip_execute_unix()
        }
        // Zip extraction keeps the archive's top-level folders, so they are flattened afterwards
        // according to the package's strip count.
        stripDirectories()
    }

    /**
     * Extract the application with `7z`.
     */
    fun sevenzip_execute_win32() {
        val sevenZip = locate_7z_win32()
        val arguments = Array(4) {""}
        arguments[0] = ""
        arguments[1] = encodedStrings[12]
        arguments[2] = encodedStrings[20] + myNativeTargetDir
        arguments[3] = myNativeSourcePath
        executeProcess(sevenZip, listOf(*arguments))
    }

    /**
     * Extract the application from the `zip` archive on Unix-like systems.
     */
    fun zip_execute_unix() {
        val arguments = Array(3) {""}
        arguments[0] = myNativeSourcePath
        arguments[1] = encodedStrings[27]
        arguments[2] = myNativeTargetDir
        val list = listOf(*arguments)
        if (OS.isLinux) {
            // On Linux, a tool shipped in the application directory takes priority over the lookup
            // by name.
            val file = File(StandardPaths.applicationDir, encodedStrings[22])
            if (file.exists()) {
                executeProcess(file, list)
                return
            }
        }
        val file = StandardPaths.findExecutable(encodedStrings[30])!!
        executeProcess(file, list)
    }

    /**
     * Extract the setup for the application installer
     */
    fun nsis_extract_execute() {
        // NSIS installers are unpacked only on Windows, because the work is done by the 7z
        // executable found there.
        if (!OS.isWindows) {
            errorResult(encodedStrings[15])
        }
        sevenzip_execute_win32()
        // After unpacking, a fixed entry in targetDir is deleted if it exists, so stripDirectories
        // does not lift its contents.
        val file = div(targetDir, encodedStrings[34])
        if (file.exists()) {
            file.removeDirectoryRecursive()
        }
        stripDirectories()
    }

    /**
     * Copies the package from its absolute [sourceFile] to the [targetDir].
     */
    fun copyExecutable_execute(): String {
        // Example: applicationType "X" and build "123" give a file named X123 in targetDir, with a
        // suffix added only on Windows.
        val file = div(
                targetDir, "${item.applicationType}${item.build}" + if (OS.isWindows) encodedStrings[54] else ""
        )
        Logger.debug(encodedStrings[61] + file)
        try {
            // copyTo without overwrite throws when the file already exists, so a copy left by an
            // earlier attempt makes this fail through errorResult.
            sourceFile.copyTo(file)
            return file.absolutePath
        } catch (e: Throwable) {
            errorResult(encodedStrings[19] + file)
        }
    }

    companion object {
        /**
         * Runs [path] with the specified [arguments] and waits for it to finish.
         */
        private fun executeProcess(path: File, arguments: List<String>) {
            // Blocks until the started process ends, so each extraction step finishes before the
            // next one begins.
            Processes.executeProcessAndWait(path, arguments)
        }

        /**
         * Return the `7z` executable for Windows.
         */
        private fun locate_7z_win32(): File {
            // The lookup order is a copy bundled in applicationDir first, then a file under the
            // directory named by a system property; if neither exists the call fails through
            // errorResult.
            val file = File(StandardPaths.applicationDir, CompanionStrings.encodedStrings[2])
            if (file.exists()) {
                return file
            }
            val installedFile = File(System.getProperty(CompanionStrings.encodedStrings[4]), CompanionStrings.encodedStrings[5])
            if (installedFile.exists()) {
                return installedFile
            }
            errorResult(CompanionStrings.encodedStrings[10])
        }

        /**
         * Extracts the zip archive [sourceFile] into [targetDir].
         */
        fun extractZip(sourceFile: File, targetDir: File) {
            // Runs the same commands as the instance zip path but for any pair of files, and never
            // strips directories afterwards.
            if (OS.isWindows) {
                val sevenZip = locate_7z_win32()
                val arguments = Array(4) {""}
                arguments[0] = ""
                arguments[1] = CompanionStrings.encodedStrings[9]
                arguments[2] = CompanionStrings.encodedStrings[6] + targetDir.canonicalPath
                arguments[3] = sourceFile.canonicalPath
                executeProcess(sevenZip, listOf(*arguments))
                return
            }
            val arguments = Array(3) {""}
            arguments[0] = sourceFile.canonicalPath
            arguments[1] = CompanionStrings.encodedStrings[3]
            arguments[2] = targetDir.canonicalPath
            val list = listOf(*arguments)
            if (OS.isLinux) {
                val file = File(StandardPaths.applicationDir, CompanionStrings.encodedStrings[8])
                if (file.exists()) {
                    executeProcess(file, list)
                    return
                }
            }
            val file = StandardPaths.findExecutable(CompanionStrings.encodedStrings[1])!!
            executeProcess(file, list)
        }

        private object CompanionStrings {
            /**
             * Filled once by the init block below, before any companion member reads it; it holds
             * 11 entries.
             */
            lateinit var encodedStrings: Array<String>

            // decodes the string table
            init {
                // Each character read at index i1 gives the length of the chunk that follows it;
                // that chunk is decoded into the next slot and i1 jumps past it. The first pass
                // uses key 9 and the second uses key 49.
                val ss = Array(11) {""}
                var i = 0
                var s: String = ""
                var length: Int = "".length
                var c: Char = '\n'
                var i1: Int = -1
                l1@ while (true) {
                    var i2: Int = 9
                    i1++
                    var s1: String = s.substring(i1, i1 + c.code)
                    var i3: Int = -1
                    while (true) {
                        val s2: String = decodeString(i2, toCharArrayPadded(s1))
                        when (i3) {
                            0 -> {
                                ss[i++] = s2
                                i1 += c.code

                                if (i1 < length) {
                                    c = s[i1]
                                } else {
                                    encodedStrings = ss
                                    break@l1
                                }
                            }
                            else -> {
                                ss[i++] = s2
                                i1 += c.code

                                if (i1 < length) {
                                    c = s[i1]
                                    continue@l1
                                } else {
                                    s = ""
                                    length = "".length
                                    c = '\u0002'
                                    i1 = -1
                                }
                            }
                        }
                        i2 = 49
                        i1++
                        s1 = s.substring(i1, i1 + c.code)
                        i3 = 0
                      continue
                    }
                }
            }

            private fun toCharArrayPadded(s: String): CharArray {
                val cs: CharArray = s.toCharArray()
                // A single-character chunk gets an extra XOR with 9 before the main decoding step.
                if (cs.size < 2) {
                    cs[0] = (cs[0].code xor 9).toChar()
                }
                return cs
            }

            /**
             * Each character is XORed with the key combined with a value that repeats every seven
             * positions; for example, with key 9 the character at position 0 is XORed with 9 xor
             * 22, which is 31.
             */
            private fun decodeString(i: Int, cs: CharArray): String {
                val length: Int = cs.size
                val cs1: CharArray = cs
                val i1: Int = i
                var i2: Int = 0
                while (true) {
                    if (length <= i2) {
                        // Interning makes equal table entries share one String instance.
                        return String(cs1).intern()
                    }
                    val c: Char = cs1[i2]
                    val i7: Int = when (i2 % 7) {
                        0 -> 22
                        1 -> 17
                        2 -> 7
                        3 -> 10
                        4 -> 91
                        5 -> 3
                        else -> 9
                    }
                    cs1[i2] = (c.code xor (i1 xor i7)).toChar()
                    i2++
                }
            }
        }

        /**
         * Holds 66 entries supplying the log messages, error messages, tool names and command
         * flags used by the instance methods; it is built by the same scheme with keys 33 and 70.
         */
        private lateinit var encodedStrings: Array<String>

        // decodes the string table
        init {
            // Works like the CompanionStrings table above, reading length-prefixed chunks into 66
            // slots in order.
            val ss = Array(66) {""}
            var i = 0
            var s: String = ""
            var length: Int = "".length
            var c: Char = '\u000b'
            var i1: Int = -1
            l1@ while (true) {
                var i2: Int = 33
                i1++
                var s1: String = s.substring(i1, i1 + c.code)
                var i3: Int = -1
                while (true) {
                    val s2: String = decodeString(i2, toCharArrayPadded(s1))
                    when (i3) {
                        0 -> {
                            ss[i++] = s2
                            i1 += c.code

                            if (i1 < length) {
                                c = s[i1]
                            } else {
                                encodedStrings = ss
                                break@l1
                            }
                        }

                        else -> {
                            ss[i++] = s2
                            i1 += c.code

                            if (i1 < length) {
                                c = s[i1]
                              continue@l1
                            } else {
                              s = ""
                                length = "".length
                                c = '&'
                                i1 = -1
                            }
                        }
                    }

                    i2 = 70
                    i1++
                    s1 = s.substring(i1, i1 + c.code)
                    i3 = 0
                  continue
                }
            }
        }

        private fun toCharArrayPadded(s: String): CharArray {
            val cs: CharArray = s.toCharArray()
            // Single-character chunks are first XORed with 38.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 38).toChar()
            }
            return cs
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            val length: Int = cs.size
            val cs1: CharArray = cs
            val i1: Int = i
            var i2: Int = 0
            while (true) {
                if (length <= i2) {
                    return String(cs1).intern()
                }
                val c: Char = cs1[i2]
                // For example, with key 33 the character at position 0 is XORed with 33 xor 15,
                // which is 46, and the pattern repeats every seven characters.
                val i7: Int = when (i2 % 7) {
                    0 -> 15
                    1 -> 29
                    2 -> 89
                    3 -> 111
                    4 -> 56
                    5 -> 39
                    else -> 38
                }
                cs1[i2] = (c.code xor (i1 xor i7)).toChar()
                i2++
            }
        }
    }
}
