/*
 * Wraps the Windows services that the application uses through JNA and PowerShell. Registry
 * helpers read from the view chosen by tryx86 and write string values under HKCU; autorun,
 * protocol handlers and removal are built on top of them. Shortcuts are created and read through
 * the WScript.Shell COM object in a PowerShell child process, and the network cost is also read
 * through PowerShell. Other helpers deal with processes and windows, elevated starts, the user's
 * fresh environment block, icons, and quoting command lines.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Userenv
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.filechooser.FileSystemView
import org.tinylog.kotlin.Logger

/** What the application does with Windows itself: the registry, shortcuts, autorun, protocol handlers, processes. */
object Win32Integration {
    /**
     * Maps each hive the code uses to its JNA handle.
     */
    enum class RegistryHive(val key: WinReg.HKEY) {
        RegistryHive_HKCU(WinReg.HKEY_CURRENT_USER),
        RegistryHive_HKLM(WinReg.HKEY_LOCAL_MACHINE),
    }

    /** The file a shortcut points to. */
    data class ShortcutTarget(val target: String)

    private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val CLASSES_KEY = "Software\\Classes"

    /**
     * With tryx86 set, keys are read from the 32-bit registry view; otherwise they are read from
     * the 64-bit view.
     */
    private fun view(tryx86: Boolean) = if (tryx86) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY

    private val startMenuShortcut: File
        get() = File(System.getenv("APPDATA") ?: "") / "Microsoft" / "Windows" / "Start Menu" / "Programs" / "${Build.ApplicationName}.lnk"

    /**
     * An absent key yields an empty list rather than an error.
     */
    fun listRegKeys(hive: RegistryHive, key: String, tryx86: Boolean = false): List<String> =
        if (Advapi32Util.registryKeyExists(hive.key, key, view(tryx86))) Advapi32Util.registryGetKeys(hive.key, key, view(tryx86)).toList()
        else emptyList()

    fun listRegValues(hive: RegistryHive, key: String, tryx86: Boolean = false): List<String> =
        if (Advapi32Util.registryKeyExists(hive.key, key, view(tryx86))) Advapi32Util.registryGetValues(hive.key, key, view(tryx86)).keys.toList()
        else emptyList()

    /** The string value [name] of [key], empty when there is none. */
    fun readRegValue(hive: RegistryHive, key: String, name: String, tryx86: Boolean = false): String =
        if (Advapi32Util.registryValueExists(hive.key, key, name, view(tryx86))) Advapi32Util.registryGetStringValue(hive.key, key, name, view(tryx86))
        else ""

    /**
     * The key is created first, so writing under a key path that does not exist yet still
     * succeeds.
     */
    fun writeRegValue(hive: RegistryHive, key: String, name: String, value: String) {
        Advapi32Util.registryCreateKey(hive.key, key)
        Advapi32Util.registrySetStringValue(hive.key, key, name, value)
    }

    fun deleteRegValue(hive: RegistryHive, key: String, name: String) {
        if (Advapi32Util.registryValueExists(hive.key, key, name)) Advapi32Util.registryDeleteValue(hive.key, key, name)
    }

    /** Deletes [key] with all its subkeys. */
    fun deleteRegKey(hive: RegistryHive, key: String) {
        if (!Advapi32Util.registryKeyExists(hive.key, key)) return
        // Children are deleted first, depth first, because Windows refuses to delete a key that
        // still has subkeys.
        Advapi32Util.registryGetKeys(hive.key, key).forEach { deleteRegKey(hive, "$key\\$it") }
        Advapi32Util.registryDeleteKey(hive.key, key)
    }

    /**
     * Under the HKCU Run key the command starts at user logon; the executable path is quoted and
     * the minimize flag is passed.
     */
    fun ensureAutoRunEntry() = writeRegValue(
        RegistryHive.RegistryHive_HKCU, RUN_KEY, Build.ApplicationName,
        convertArgListToString(listOf(OS.applicationExecutable.absolutePath, CommandLine.MINIMIZE)),
    )

    fun removeAutoRunEntry() = deleteRegValue(RegistryHive.RegistryHive_HKCU, RUN_KEY, Build.ApplicationName)

    /**
     * Sets the standard layout for a URL scheme: a description value, an empty URL Protocol value
     * that marks the key as a scheme, the executable's first icon, and an open command that
     * receives the URL as %1.
     */
    fun registerProtocolHandler(scheme: String, executable: File) {
        val key = "$CLASSES_KEY\\$scheme"
        writeRegValue(RegistryHive.RegistryHive_HKCU, key, "", "URL:$scheme")
        writeRegValue(RegistryHive.RegistryHive_HKCU, key, "URL Protocol", "")
        writeRegValue(RegistryHive.RegistryHive_HKCU, "$key\\DefaultIcon", "", "${executable.absolutePath},0")
        writeRegValue(RegistryHive.RegistryHive_HKCU, "$key\\shell\\open\\command", "", convertArgListToString(listOf(executable.absolutePath, "%1")))
    }

    fun unregisterProtocolHandler(scheme: String) = deleteRegKey(RegistryHive.RegistryHive_HKCU, "$CLASSES_KEY\\$scheme")

    fun ensureStartMenuShortcut() =
        ensureShortcut(startMenuShortcut.absolutePath, Build.ApplicationFullName, OS.applicationExecutable.absolutePath)

    fun removeStartMenuShortcut() = removeShortcut(startMenuShortcut.absolutePath)

    /** Creates or updates the shortcut [path] to [target]. */
    fun ensureShortcut(path: String, description: String, target: String?) {
        // With no target nothing is written; a missing parent folder is created first.
        if (target == null) return
        File(path).parentFile?.mkdirs()
        runPowerShell(
            "\$s = (New-Object -ComObject WScript.Shell).CreateShortcut(${psQuote(path)}); " +
                "\$s.TargetPath = ${psQuote(target)}; \$s.WorkingDirectory = ${psQuote(File(target).parent ?: "")}; " +
                "\$s.Description = ${psQuote(description)}; \$s.Save()"
        )
    }

    fun removeShortcut(path: String) {
        File(path).delete()
    }

    fun readShortcutTarget(shortcut: File): ShortcutTarget? {
        // Only existing .lnk files are read. A failed PowerShell run or a blank target also gives
        // null.
        if (!shortcut.isFile || !shortcut.name.endsWith(".lnk", ignoreCase = true)) return null
        val target = runPowerShell("(New-Object -ComObject WScript.Shell).CreateShortcut(${psQuote(shortcut.absolutePath)}).TargetPath")
        return target?.trim()?.takeIf { it.isNotEmpty() }?.let { ShortcutTarget(it) }
    }

    fun openExplorerAndSelect(path: String) {
        // The /select switch and the path form a single argument, so Explorer opens the folder
        // with the item highlighted.
        ProcessBuilder("explorer.exe", "/select,$path").start()
    }

    fun setFileAttributesNormal(file: File) {
        if (file.exists()) Kernel32.INSTANCE.SetFileAttributes(file.absolutePath, WinDef.DWORD(WinNT.FILE_ATTRIBUTE_NORMAL.toLong()))
    }

    /** Whether the network may be used freely (not a metered connection). */
    fun isUnrestrictedConnection(): Boolean {
        // Off Windows, or when PowerShell fails, the connection counts as unrestricted. With no
        // internet profile the script prints nothing, and the empty result also counts as
        // unrestricted.
        if (!OS.isWindows) return true
        val cost = runPowerShell(
            "[void][Windows.Networking.Connectivity.NetworkInformation,Windows.Networking.Connectivity,ContentType=WindowsRuntime]; " +
                "\$p = [Windows.Networking.Connectivity.NetworkInformation]::GetInternetConnectionProfile(); " +
                "if (\$p) { \$p.GetConnectionCost().NetworkCostType }"
        )?.trim() ?: return true
        // Only the cost types Fixed and Variable are treated as metered; any other value, such as
        // Unrestricted or Unknown, allows use.
        return cost != "Fixed" && cost != "Variable"
    }

    /**
     * Processes whose command line cannot be read are left out.
     */
    fun listPathsOfWindowsRunningProcesses(): List<String> =
        ProcessHandle.allProcesses().toList().mapNotNull { it.info().command().orElse(null) }

    fun processHasAtLeastOneVisibleWindow(pid: Long): Boolean {
        var found = false
        User32.INSTANCE.EnumWindows({ hwnd, _ ->
            val owner = IntByReference()
            User32.INSTANCE.GetWindowThreadProcessId(hwnd, owner)
            if (owner.value.toLong() == pid && User32.INSTANCE.IsWindowVisible(hwnd)) found = true
            // Returning false stops EnumWindows, so enumeration ends at the first visible window
            // owned by pid.
            !found
        }, null)
        return found
    }

    /** Starts [path] as administrator (the user is asked by Windows). */
    fun runProcessElevated(path: File, arguments: List<String>, workingDir: File) {
        // The runas verb makes Windows show the elevation prompt; the arguments are joined with
        // the same quoting as other command lines.
        val info = ShellAPI.SHELLEXECUTEINFO().apply {
            lpVerb = "runas"
            lpFile = path.absolutePath
            lpParameters = convertArgListToString(arguments)
            lpDirectory = workingDir.absolutePath
            nShow = WinUser.SW_SHOWNORMAL
        }
        // A false return from ShellExecuteEx, including a refused prompt, is reported through
        // errorResult with the last Win32 error code.
        if (!Shell32.INSTANCE.ShellExecuteEx(info)) errorResult("Cannot start $path elevated: error ${Kernel32.INSTANCE.GetLastError()}")
    }

    /** The environment a new process of the current user gets, without what this process inherited. */
    val currentUserEnvironment: Map<String, String>
        get() {
            val token = WinNT.HANDLEByReference()
            // The token needs query and duplicate rights for CreateEnvironmentBlock.
            if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_QUERY or WinNT.TOKEN_DUPLICATE, token)) {
                errorResult("Cannot open the process token: error ${Kernel32.INSTANCE.GetLastError()}")
            }
            try {
                val block = PointerByReference()
                // Passing false for inherit builds the block from the user's profile only, not
                // from this process's environment.
                if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(block, token.value, false)) {
                    errorResult("Cannot create the environment block: error ${Kernel32.INSTANCE.GetLastError()}")
                }
                try {
                    return parseEnvironmentBlock(block.value)
                } finally {
                    // The block is released before the token, in reverse order of acquisition, on
                    // both the normal path and the error path.
                    Win32Userenv.INSTANCE.DestroyEnvironmentBlock(block.value)
                }
            } finally {
                Kernel32.INSTANCE.CloseHandle(token.value)
            }
        }

    // NAME=VALUE strings in UTF-16, each ended by a NUL, the block by an empty one
    private fun parseEnvironmentBlock(block: Pointer): Map<String, String> {
        val result = linkedMapOf<String, String>()
        var offset = 0L
        while (true) {
            val entry = block.getWideString(offset)
            if (entry.isEmpty()) break
            // Offsets are in bytes, at two per UTF-16 unit plus the terminator: for example,
            // "PATH=C:\bin" has 11 characters and advances the offset by 24.
            offset += (entry.length + 1) * 2L
            // The search starts at index 1, so a name that begins with '=' keeps it: "=C:=C:\x"
            // gives the name "=C:" and the value "C:\x". Entries without a separator are skipped.
            val separator = entry.indexOf('=', 1)
            if (separator > 0) result[entry.substring(0, separator)] = entry.substring(separator + 1)
        }
        return result
    }

    /** The icon of a program as PNG bytes. */
    fun extractIcon(exePath: String): ByteArray? {
        val icon = FileSystemView.getFileSystemView().getSystemIcon(File(exePath)) ?: return null
        // The system icon is painted onto a transparent ARGB image of the same size and then
        // encoded as PNG.
        val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        try {
            icon.paintIcon(null, graphics, 0, 0)
        } finally {
            graphics.dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A)

    /**
     * Inputs shorter than the eight-byte signature are never treated as PNG.
     */
    fun isPNG(bytes: ByteArray): Boolean = bytes.size >= PNG_SIGNATURE.size && PNG_SIGNATURE.indices.all { bytes[it] == PNG_SIGNATURE[it] }

    /** Quotes one argument of a Windows command line so that the program receives it unchanged. */
    fun quoteArgument(arg: String): String {
        // Empty strings and strings containing spaces, tabs or quotes are wrapped; everything else
        // passes through unchanged.
        if (arg.isNotEmpty() && arg.none { it == ' ' || it == '\t' || it == '"' }) return arg
        val result = StringBuilder("\"")
        var backslashes = 0
        for (c in arg) {
            when (c) {
                '\\' -> backslashes++
                '"' -> {
                    // Backslashes just before a quote are doubled and one more escapes the quote:
                    // a\"b becomes "a\\\"b".
                    result.append("\\".repeat(backslashes * 2 + 1)).append('"')
                    backslashes = 0
                }
                else -> {
                    // Backslashes that are not followed by a quote stay literal.
                    result.append("\\".repeat(backslashes)).append(c)
                    backslashes = 0
                }
            }
        }
        // Trailing backslashes are doubled so the closing quote is not escaped: the path C:\my
        // dir\ becomes "C:\my dir\\".
        return result.append("\\".repeat(backslashes * 2)).append('"').toString()
    }

    fun convertArgListToString(arguments: List<String>): String = arguments.joinToString(" ", transform = ArgumentQuoter)

    /**
     * Gives a single-quoted PowerShell literal, in which a quote is written twice: it's becomes
     * 'it''s'.
     */
    private fun psQuote(text: String) = "'" + text.replace("'", "''") + "'"

    // runs a PowerShell command; its output, or null when it failed
    private fun runPowerShell(command: String): String? = try {
        val process = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", command)
            .redirectErrorStream(true).start()
        // Standard input is closed so PowerShell cannot wait for input, and stderr is merged so
        // one stream carries all the output.
        process.outputStream.close()
        val output = process.inputStream.bufferedReader().readText()
        // Output is returned only when the process ends within 30 seconds with exit code 0;
        // otherwise the result is null.
        if (process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) output else null
    } catch (e: Throwable) {
        Logger.warn(e, "PowerShell failed: ${e.message}")
        null
    }
}
