/*
 * Runs the Windows side of desktop integration: opening files and URLs, proxy settings, shortcuts,
 * autorun, the protocol handler, registry entries, and replacing the installed copy of the
 * application. Fixed text comes from a string table that the companion decodes once. install
 * drives installToBinDirectoryWindowsImpl, which stages a new copy beside the bin directory and
 * then swaps it in. Failures there go through errorResult.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

public class OSIntegrationManagerWindows(commandLine: CommandLine, logFile: File) : OSIntegrationManagerImpl(commandLine, logFile) {
	
	public override val fileManagerName: String
		get() = strings[22]
	
	public override fun openFile(filename: String) {
		val path = File(filename).canonicalPath
		Win32Integration.openExplorerAndSelect(path)
	}
	
	/**
	 * Tries a system executable with the URL appended to its second argument. Only if that call
	 * reports failure does it log and fall back to the base implementation.
	 */
	public override fun openUrl(url: String) {
		val executable = strings[40]
		val arguments = arrayOf(strings[44], strings[45] + url + "")
		if (tryRunSystemExecutable(executable, *arguments)) {
			return
		}
		Logger.info(strings[27] + url + strings[12])
		super.openUrl(url)
	}
	
	/**
	 * When the executable is not found, the method only logs a warning. Otherwise it starts the
	 * process as the current user and returns at once.
	 */
	public override fun openSystemProxySettings() {
		val executablePath = StandardPaths.findExecutable(strings[36])
		if (executablePath == null) {
			Logger.warn(strings[38])
			return
		}
		Processes.forkProcessNoWait(executablePath, listOf(strings[6]), null, runAs = Processes.RunAsMode.RunAsUser)
	}
	
	public override fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager): OSLinks {
		return OSLinksWindows(strings[17], channelSettings)
	}
	
	/**
	 * runProduct is called whether or not the copy succeeded, so the product is started before any
	 * error is reported. Any Throwable from the copy is logged and turns into the installed=false
	 * path.
	 */
	public override fun install(installTarget: String) {
		val installed: Boolean = try {
			this.installToBinDirectoryWindowsImpl(this.getBinDir())
			true
		} catch (e: Throwable) {
			Logger.error(e, strings[43] + e.message)
			false
		}
		this.runProduct(this.getBinDir(), installed)
		if (!installed) {
			errorResult(strings[23])
		}
	}
	
	private fun getBinDir(): File {
		return StandardPaths.appLocalDataLocationFile / strings[28]
	}
	
	public override fun uninstall() {
		Win32Integration.removeStartMenuShortcut()
		Win32Integration.removeAutoRunEntry()
		Win32Integration.unregisterProtocolHandler(strings[42])
		Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, strings[18])
		Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, strings[13])
	}
	
	/**
	 * Snapshot builds and debug runs skip all registration.
	 */
	public override fun ensureOSIntegration(runOnStartup: Boolean) {
		if (!Build.isSNAPSHOT && !this.commandLine.isDebug) {
			Win32Integration.ensureStartMenuShortcut()
			Win32Integration.registerProtocolHandler(strings[32], OS.applicationExecutable)
			this.ensureAutorun(runOnStartup)
		}
	}
	
	/**
	 * The autorun entry is kept only when enabled is true and getApplicationManagers returns null.
	 * Every other non-snapshot path reaches removeAutoRunEntry.
	 */
	public override fun ensureAutorun(enabled: Boolean) {
		val managers = ApplicationHandler.getApplicationManagers()
		if (Build.isSNAPSHOT) {
			return
		}
		if (enabled) {
			Win32Integration.ensureAutoRunEntry()
			if (managers == null) {
				return
			}
		}
		Win32Integration.removeAutoRunEntry()
	}
	
	/**
	 * Two sibling directories are derived from the bin path: a new copy and a backup of the old
	 * one. Leftovers of both are cleared first. The application directory is copied into the new
	 * one, the current bin is moved to the backup, and the new copy is moved into place. The
	 * version is then recorded in the registry and the backup deleted. The method returns true
	 * only on the path where no errorResult call is reached.
	 */
	private fun installToBinDirectoryWindowsImpl(bin: File): Boolean {
		val path = bin.absolutePath
		Logger.info(strings[3] + StandardPaths.applicationDir + strings[2] + path)
		val newDestinationFile = File(path + strings[34])
		val oldDestinationFile = File(path + strings[41])
		if (oldDestinationFile.exists()) {
			Logger.info(strings[14] + oldDestinationFile.absolutePath + strings[10])
			val errorPrefix = strings[4]
			try {
				oldDestinationFile.removeDirectoryRecursive()
			} catch (e: Throwable) {
				errorResult(errorPrefix + strings[15] + e.message, e)
			}
		}
		val prepareError = strings[37]
		try {
			// mkdirs followed by removal leaves the backup's parent directories in place while the
			// backup itself stays absent.
			oldDestinationFile.mkdirs()
			oldDestinationFile.removeDirectoryRecursive()
		} catch (e: Throwable) {
			errorResult(prepareError + strings[31] + e.message, e)
		}
		if (newDestinationFile.exists()) {
			Logger.info(strings[9] + newDestinationFile.absolutePath + strings[30])
			val removeError = strings[37]
			try {
				newDestinationFile.removeDirectoryRecursive()
			} catch (e: Throwable) {
				errorResult(removeError + strings[31] + e.message, e)
			}
		}
		val copyError = strings[37]
		try {
			StandardPaths.applicationDir.copyRecursively(newDestinationFile)
		} catch (e: Throwable) {
			errorResult(copyError + strings[31] + e.message, e)
		}
		
		if (bin.exists()) {
			var moved = false
			var attempts = 0
			// Retries a failed move up to five more times before giving up.
			while (true) {
				// A failed move sleeps 1 ms. Attempts 1 to 5 loop again; when attempt 6 also
				// fails, moved stays false and the error is raised.
				attempts++
				try {
					bin.moveFile(oldDestinationFile)
					moved = true
				} catch (e: Throwable) {
					Thread.sleep(1L)
					if (attempts <= 5) {
						continue
					}
				}
				if (!moved) {
					errorResult(strings[35] + bin.absolutePath + strings[25] + oldDestinationFile.absolutePath + strings[11])
				}
				break
			}
		}
		try {
			newDestinationFile.moveFile(bin)
		} catch (e: Throwable) {
			// Restores the previous install from the backup before reporting the failed swap.
			oldDestinationFile.moveFile(bin)
			errorResult(strings[33] + newDestinationFile.absolutePath + strings[25] + bin.absolutePath + strings[19])
		}
		try {
			// Failing to record the version is only logged and does not undo the install.
			Win32Integration.writeRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, strings[20], strings[16], Build.version)
		} catch (cause: Throwable) {
			Logger.info(cause)
		}
		oldDestinationFile.removeDirectoryRecursive()
		Logger.info(strings[0] + bin + strings[39])
		return true
	}
	
	private companion object {
		private val strings: Array<String>
		
		// Decodes the string table from two chunked, xor-encoded parts with different keys.
		init {
			val result = Array(46) { "" }
			var count = 0
			var data = ""
			var length = data.length
			var chunkLength = 29
			var offset = -1
			var key = 87
			var secondPart = false
			while (true) {
				offset++
				result[count++] = decode(key, decodeChars(data.substring(offset, offset + chunkLength)))
				offset += chunkLength
				if (offset < length) {
					chunkLength = data[offset].code
					continue
				}
				if (secondPart) {
					break
				}
				secondPart = true
				data = ""
				length = data.length
				chunkLength = 2
				offset = -1
				key = 106
			}
			strings = result
		}
		
		private fun decodeChars(value: String): CharArray {
			val chars = value.toCharArray()
			// A chunk of one char gets an extra xor with 0x43 before decode.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x43).toChar()
			}
			return chars
		}
		
		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 29
					1 -> 94
					2 -> 24
					3 -> 95
					4 -> 7
					5 -> 64
					else -> 67
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
	
}
