package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class ApplicationPackageExtractor constructor(private val item: RemoteFeedItem, private val sourceFile: File, private val targetDir: File) {
    private val myNativeTargetDir: String = targetDir.canonicalPath

    private val myNativeSourcePath: String = sourceFile.canonicalPath

    /**
     * Extracts or copies [sourceFile] into [targetDir] according to the package type.
     * Unsupported package types are reported as errors.
     */
    fun extract() {
        Logger.debug(encodedStrings[0] + myNativeSourcePath + encodedStrings[29] + myNativeTargetDir)
        if (!targetDir.exists()) {
            errorResult(encodedStrings[6] + myNativeTargetDir + encodedStrings[2])
        }
        if (!sourceFile.exists()) {
            val name = sourceFile.name
            errorResult(encodedStrings[57] + name + encodedStrings[35])
        }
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
            val s = copyExecutable_execute()
            val file = File(s)
            if (!file.setExecutable(true, true)) {
                val name = file.name
                errorResult(encodedStrings[5] + name)
            }
            val file1 = File(file.parent, item.`package`.command)
            if (!file.renameTo(file1)) {
                val name = file.name
                errorResult(encodedStrings[8] + name + encodedStrings[1] + file1)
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
        val impls1 = impls
        if (stripDirectories > 0) {
            var pass = 0
            val passes = stripDirectories
            while (pass < passes) {
                val files = targetDir.listFiles()
                if (files == null) {
                    return
                }
                val files1 = files
                var i6 = 0
                val length = files1.size
                while (i6 < length) {
                    val file = files1[i6]
                    i6++
                    if (file.isDirectory) {
                        val files2 = file.listFiles()
                        if (files2 == null) {
                            return
                        }
                        val files3 = files2
                        var i7 = 0
                        val length1 = files3.size
                        while (i7 < length1) {
                            val file1 = files3[i7]
                            i7++
                            val targetDir = this.targetDir
                            val name = file1.name
                            moveFile(file1, div(targetDir, name))
                            if (impls1 != null) {
                                break
                            }
                        }
                        if (file.deleteRecursively()) {
                            continue
                        }
                        Logger.error(encodedStrings[38] + file)
                        if (impls1 == null) {
                            continue
                        }
                    }
                    moveFile(file, targetDir)
                    if (impls1 != null) {
                        break
                    }
                }
                pass++
                if (impls1 != null) {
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
        if (!OS.isMac) {
            errorResult(encodedStrings[64])
        }
        val file = StandardPaths.findExecutable(encodedStrings[62])
        val file1 = file ?: File(encodedStrings[13])
        val file2 = Files.createTempDirectory(encodedStrings[28]).toFile()
        try {
            val canonicalPath = file2.canonicalPath
            Logger.info(encodedStrings[9] + canonicalPath)
            try {
                dmg_unmount(file1, file2)
            } catch (e: Throwable) {
                // a failed unmount is ignored here
            }
            val s = encodedStrings[14]
            try {
                val ss = Array(9) {""}
                ss[0] = encodedStrings[32]
                ss[1] = encodedStrings[10]
                ss[2] = encodedStrings[40]
                ss[3] = encodedStrings[3]
                ss[4] = encodedStrings[41]
                ss[5] = encodedStrings[17]
                ss[6] = encodedStrings[48]
                ss[7] = file2.canonicalPath
                ss[8] = myNativeSourcePath
                executeProcess(file1, listOf(*ss))
            } catch (e: Throwable) {
                val message = e.message
                errorResult(s + encodedStrings[45] + message, e)
            }
            dmg_executeWithMount(file2)
        } catch (e: Throwable) {
            dmg_unmount(file1, file2)
            file2.delete()
            throw e
        }
        dmg_unmount(file1, file2)
        file2.delete()
    }

    /**
     * Copies the `.app` directory found in [mountedDir] to
     * [myTargetDir][myNativeTargetDir].
     */
    fun dmg_executeWithMount(mountedDir: File) {
        val macAppUnderDirectory = getMacAppUnderDirectory(mountedDir)
        val file = StandardPaths.findExecutable(encodedStrings[46])
        val file1 = file ?: File(encodedStrings[33])
        val s = encodedStrings[21]
        try {
            val ss = Array(3) {""}
            ss[0] = encodedStrings[50]
            ss[1] = macAppUnderDirectory.absolutePath
            ss[2] = myNativeTargetDir
            executeProcess(file1, listOf(*ss))
            return
        } catch (e: Throwable) {
            val message = e.message
            errorResult(s + encodedStrings[24] + message, e)
        }
    }

    /**
     * Unmounts the image mounted at [dir].
     */
    fun dmg_unmount(hdiUtil: File, dir: File) {
        val ss = Array(3) {""}
        ss[0] = encodedStrings[56]
        ss[1] = encodedStrings[63]
        ss[2] = dir.canonicalPath
        executeProcess(hdiUtil, listOf(*ss))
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
        val file = locate_7z_win32()
        val file1 = Files.createTempDirectory(encodedStrings[36]).toFile()
        try {
            val ss = Array(4) {""}
            ss[0] = ""
            ss[1] = encodedStrings[25]
            val canonicalPath = file1.canonicalPath
            ss[2] = encodedStrings[37] + canonicalPath
            ss[3] = myNativeSourcePath
            executeProcess(file, listOf(*ss))
            val ss1 = file1.list()
            if (ss1.size != 1) {
                val ss2 = file1.list()
                val s = ss2?.joinToString(encodedStrings[53])
                errorResult(encodedStrings[44] + s)
            }
            val ss2 = Array(4) {""}
            ss2[0] = ""
            ss2[1] = encodedStrings[25]
            ss2[2] = encodedStrings[37] + myNativeTargetDir
            val o = ss1.first()
            ss2[3] = div(file1, o).absolutePath
            executeProcess(file, listOf(*ss2))
        } catch (e: Throwable) {
            file1.deleteRecursively()
            throw e
        }
        file1.deleteRecursively()
    }

    /**
     * Extract the application from the `tar.gz` archive.
     */
    fun targz_execute_unix() {
        val ss = Array(4) {""}
        ss[0] = encodedStrings[4]
        ss[1] = myNativeSourcePath
        ss[2] = encodedStrings[18]
        ss[3] = myNativeTargetDir
        var list: List<String> = listOf(*ss)
        val stripDirectories = item.`package`.stripDirectories
        if (stripDirectories > 0) {
            list = list + (encodedStrings[42] + stripDirectories)
        }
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
        stripDirectories()
    }

    /**
     * Extract the application with `7z`.
     */
    fun sevenzip_execute_win32() {
        val file = locate_7z_win32()
        val ss = Array(4) {""}
        ss[0] = ""
        ss[1] = encodedStrings[12]
        ss[2] = encodedStrings[20] + myNativeTargetDir
        ss[3] = myNativeSourcePath
        executeProcess(file, listOf(*ss))
    }

    /**
     * Extract the application from the `zip` archive on Unix-like systems.
     */
    fun zip_execute_unix() {
        val ss = Array(3) {""}
        ss[0] = myNativeSourcePath
        ss[1] = encodedStrings[27]
        ss[2] = myNativeTargetDir
        val list = listOf(*ss)
        if (OS.isLinux) {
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
        if (!OS.isWindows) {
            errorResult(encodedStrings[15])
        }
        sevenzip_execute_win32()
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
        val file = div(
                targetDir, "${item.applicationType}${item.build}" + if (OS.isWindows) encodedStrings[54] else ""
        )
        Logger.debug(encodedStrings[61] + file)
        try {
            sourceFile.copyTo(file)
            val absolutePath = file.absolutePath
            return absolutePath
        } catch (e: Throwable) {
            errorResult(encodedStrings[19] + file)
        }
    }

    companion object {
        /**
         * Runs [path] with the specified [arguments] and waits for it to finish.
         */
        private fun executeProcess(path: File, arguments: List<String>) {
            Processes.executeProcessAndWait(path, arguments)
        }

        /**
         * Return the `7z` executable for Windows.
         */
        private fun locate_7z_win32(): File {
            val file = File(StandardPaths.applicationDir, CompanionStrings.encodedStrings[2])
            if (file.exists()) {
                return file
            }
            val file1 = File(System.getProperty(CompanionStrings.encodedStrings[4]), CompanionStrings.encodedStrings[5])
            if (file1.exists()) {
                return file1
            }
            errorResult(CompanionStrings.encodedStrings[10])
        }

        /**
         * Extracts the zip archive [sourceFile] into [targetDir].
         */
        fun extractZip(sourceFile: File, targetDir: File) {
            if (OS.isWindows) {
                val file = locate_7z_win32()
                val ss = Array(4) {""}
                ss[0] = ""
                ss[1] = CompanionStrings.encodedStrings[9]
                val canonicalPath = targetDir.canonicalPath
                ss[2] = CompanionStrings.encodedStrings[6] + canonicalPath
                ss[3] = sourceFile.canonicalPath
                executeProcess(file, listOf(*ss))
                return
            }
            val ss = Array(3) {""}
            ss[0] = sourceFile.canonicalPath
            ss[1] = CompanionStrings.encodedStrings[3]
            ss[2] = targetDir.canonicalPath
            val list = listOf(*ss)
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
            lateinit var encodedStrings: Array<String>

            // decodes the string table
            init {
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
                if (cs.size < 2) {
                    cs[0] = (cs[0].code xor 9).toChar()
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

        private lateinit var encodedStrings: Array<String>

        // decodes the string table
        init {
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
