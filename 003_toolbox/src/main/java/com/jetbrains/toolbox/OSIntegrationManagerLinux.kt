/*
 * Handles desktop integration for the application on Linux. It installs the running executable
 * into a private bin directory, writes desktop-entry files for the applications menu and for
 * autostart, and opens files, URLs and proxy settings by launching whichever system helper it
 * finds. All literal text comes from two string tables that are unpacked when the companion loads.
 * ensureOSIntegration is the entry point: it either reinstalls and ends startup by throwing, or
 * refreshes the desktop file and then defers to the base class.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.kotlin.Logger

/**
 * The executable defaults to the path in the environment variable named by strings[27], or to the
 * application file when that variable is unset.
 */
class OSIntegrationManagerLinux(
	commandLine: CommandLine,
	logFile: File,
	private val executable: String = System.getenv(strings[27]) ?: StandardPaths.applicationFile.absolutePath,
) : OSIntegrationManagerImpl(commandLine, logFile) {
	companion object {

		// Packed string tables, unpacked once when the class is loaded
		private val strings = unpackStrings(
			59,
			arrayOf("", ""),
			intArrayOf(7, 34),
			intArrayOf(15, 27),
			intArrayOf(9, 28, 61, 112, 50, 11, 74),
			0x4a
		)

		@JvmField
		val DesktopFilename: String = strings[23]

		/**
		 * A second table of 46 entries, used only by the companion's functions.
		 */
		private val companionStrings = unpackStrings(
			46,
			arrayOf("", ""),
			intArrayOf(17, 39),
			intArrayOf(67, 126),
			intArrayOf(74, 13, 27, 107, 127, 124, 65),
			0x41
		)

		fun installDesktopFileTo(dir: File, minimized: Boolean) {
			val filename = File(dir, companionStrings[28]).absolutePath
			val executable = System.getenv(companionStrings[42]) ?: StandardPaths.applicationFile.absolutePath
			// The minimized flag only picks which suffix is appended to the command line, so the
			// autostart entry and the menu entry can share one writer.
			val exec = executable + if(minimized) companionStrings[21] else companionStrings[15]
			val iconPath = div(StandardPaths.appLocalDataLocationFile, companionStrings[32]).absolutePath

			val desktopStrings = mutableMapOf(
				companionStrings[24] to iconPath,
				companionStrings[36] to exec,
				companionStrings[34] to companionStrings[40],
				companionStrings[26] to companionStrings[20],
				companionStrings[7] to companionStrings[11],
				companionStrings[22] to companionStrings[0],
				companionStrings[39] to companionStrings[33],
				companionStrings[17] to companionStrings[31],
				companionStrings[18] to companionStrings[2],
				companionStrings[14] to companionStrings[13])

			val desktopSecondaryStrings = mapOf(
				companionStrings[45] to companionStrings[37],
				companionStrings[4] to companionStrings[1],
				companionStrings[16] to companionStrings[12],
				companionStrings[8] to companionStrings[25],
			)

			// The first map holds the main entry keys and the second map holds a secondary group;
			// both are passed to OSLinksLinux, which writes the file.
			OSLinksLinux.writeDesktopFile(filename,
				desktopStrings,
				desktopSecondaryStrings)

			Logger.info(companionStrings[10] + filename)
			Logger.info(companionStrings[19])

			// The helper run afterwards is best effort. A missing tool reaches errorResult inside
			// the try, so that failure is caught and logged together with any process error, and
			// the desktop file stays in place.
			try {
				val tool = StandardPaths.findExecutable(companionStrings[29]) ?: errorResult(companionStrings[35])
				Processes.executeProcessAndWait(
					tool,
					listOf(companionStrings[5], companionStrings[27], companionStrings[43])
				)
			} catch (ex: Throwable) {
				Logger.error(ex, companionStrings[41])
			}
		}

		fun installDesktopFile() {
			val iconFile = File(OSLinksLinux.iconFilename)
			try {
				// A read-only icon left by an earlier run would make FileOutputStream fail, so it
				// is made owner-writable before it is overwritten.
				if(iconFile.exists() && !iconFile.canWrite()) {
					iconFile.setWritable(true, true)
				}

				javaClass.getResourceAsStream(companionStrings[38])!!.use { input ->
					FileOutputStream(iconFile).use { output ->
						input.copyTo(output)
					}
				}

				// The final permissions are readable by everyone, writable by the owner only, and
				// executable by no one.
				iconFile.setReadable(true, false)
				iconFile.setWritable(true, true)
				iconFile.setExecutable(false, false)
			} catch (ex: Throwable) {
				Logger.error(ex, companionStrings[44])
			}

			// This step runs even if the icon copy failed, because that exception is caught above.
			val applicationsDir = StandardPaths.applicationsLocationFile
			if(!applicationsDir.exists()) {
				applicationsDir.mkdirs()
			}

			installDesktopFileTo(applicationsDir, false)
			OSLinksLinux.updateIconCache()
		}

		/**
		 * The first name found on the search path is launched and the method returns. Otherwise
		 * the first name is launched from a fixed directory without checking that it exists there,
		 * and an empty list makes first() throw.
		 */
		fun runSystemExecutable(executables: List<String>, arguments: List<String> = emptyList()) {
			for(name in executables) {
				val file = StandardPaths.findExecutable(name)
				if(file != null) {
					Processes.forkProcessNoWait(file, arguments, null, runAs = Processes.RunAsMode.RunAsUser)
					return
				}
			}

			// None found on the search path: fall back to the first one in a fixed directory
			Processes.forkProcessNoWait(
				File(companionStrings[30], executables.first()),
				arguments,
				null,
				runAs = Processes.RunAsMode.RunAsUser
			)
		}
	}

	/**
	 * The executable is copied to a temporary sibling path, the old target is deleted, and the
	 * copy is renamed into place. This means a failed copy never removes the existing target.
	 */
	override fun install(installTarget: String) {
		val binDir = binDir
		binDir.mkdir()

		val targetPath = if(installTarget.isNotEmpty()) {
			// Each pass sleeps 1000 ms but takes only 500 off the counter, so if the scan keeps
			// reporting a match the loop runs 6 times, about 6 seconds.
			var timeout = 3000
			while(timeout > 0 && Processes.scanProcPidCwd(listOf(installTarget))) {
				Thread.sleep(1000)
				timeout -= 500
			}

			installTarget
		}
		else {
			val filename = StandardPaths.applicationFile.name
			div(binDir, filename).absolutePath
		}

		Logger.info(strings[55] + targetPath)

		val tempName = targetPath + strings[9]
		var success = true
		try {
			File(executable).copyRecursively(File(tempName), overwrite = true)
		} catch (ex: Throwable) {
			Logger.error(strings[7] + executable + strings[46] + tempName)
			success = false
		}

		val targetFile = File(targetPath)
		if (success && targetFile.exists()) {
			success = targetFile.delete()
			if (!success) {
				Logger.error(strings[17] + targetPath)
			}
		}

		if (success) {
			success = File(tempName).renameTo(targetFile)
			if (!success) {
				Logger.error(strings[24] + tempName + strings[3] + targetPath)
			}
		}
		// This runs whether or not the install succeeded, and runProduct receives the success flag
		// before the error is raised.
		targetFile.setExecutable(true)

		runProduct(this.binDir, success)

		if(!success) {
			errorResult(strings[11])
		}
	}

	override fun uninstall() {
		val desktopFile = div(StandardPaths.applicationsLocationFile, DesktopFilename)
		ensureAutorun(false)
		desktopFile.delete()
	}

	/**
	 * Snapshot builds and runs after a failed update skip integration entirely.
	 */
	override fun ensureOSIntegration(runOnStartup: Boolean) {
		if(commandLine.isUpdateFailed || Build.isSNAPSHOT) {
			return
		}

		// When the process is running from outside the bin directory, it copies itself there and
		// throws, so the rest of startup never runs in the old location.
		if(!executable.startsWith(binDir.absolutePath)) {
			Logger.info(strings[34])
			install(commandLine.installTarget)
			throw ExitAfterStartupTaskPerformedException(strings[35])
		}

		installDesktopFile()

		super.ensureOSIntegration(runOnStartup)
	}

	/**
	 * The getter is recomputed on every read. toRealPath throws when the directory does not exist
	 * yet, and then the unresolved path is returned instead.
	 */
	private val binDir: File
		get() {
			val binDir = div(StandardPaths.appLocalDataLocationFile, strings[49])
			return try {
				val realPath = binDir.toPath().toRealPath().toFile()
				Logger.info(strings[32] + realPath)
				realPath
			} catch (ex: Throwable) {
				Logger.info(strings[56] + ex.message)
				binDir
			}
		}

	override fun ensureAutorun(enabled: Boolean) {
		if(Build.isSNAPSHOT) {
			return
		}

		// Enabling writes a minimized desktop file into a config subdirectory. Disabling deletes a
		// file whose path comes from other table entries.
		if(enabled) {
			val dir = div(StandardPaths.configLocationFile, strings[39])
			if(!dir.exists()) {
				dir.mkdir()
			}

			installDesktopFileTo(dir, true)

			return
		}

		val desktopFile = div(div(StandardPaths.configLocationFile, strings[10]), strings[29])
		desktopFile.delete()
	}

	/**
	 * If neither helper is found, the call does nothing.
	 */
	override fun openFile(filename: String) {
		val fileOpener = StandardPaths.findExecutable(strings[28])
		if (fileOpener != null) {
			Processes.forkProcessNoWait(fileOpener, listOf(filename), null, runAs = Processes.RunAsMode.RunAsUser)
			return
		}

		// Otherwise open the containing folder
		val folderOpener = StandardPaths.findExecutable(strings[18])
		if(folderOpener != null) {
			Processes.forkProcessNoWait(folderOpener, listOf(File(filename).parent), null, runAs = Processes.RunAsMode.RunAsUser)
		}
	}

	override fun openUrl(url: String) {
		if(tryRunSystemExecutable(strings[58], *arrayOf(url))) {
			return
		}

		// The second helper is tried only when the desktop name contains the given entry, ignoring
		// case. If both attempts fail, the base implementation handles the URL.
		if(OS.xdgCurrentDesktop.contains(strings[25], ignoreCase = true)) {
			if(tryRunSystemExecutable(strings[33], *arrayOf(url))) {
				return
			}
		}

		Logger.info(strings[5] + url + strings[19])

		super.openUrl(url)
	}

	override val fileManagerName: String
		get() {
			val file = StandardPaths.findExecutable(strings[44])
			// One name is returned when the helper is found as an existing regular file, and the
			// other name otherwise.
			if(file != null && file.isFile && file.exists()){
				return strings[38]
			}

			return strings[31]
		}

	override fun createActivationHandler(
		channelSettings: ChannelSettingsManagerBase,
		settingsManager: SettingsManager
	) = OSLinksLinux(StandardPaths.applicationsLocationFile.path, channelSettings)

	override fun openSystemProxySettings() {
		// An unset variable reads as empty. The branches are checked in order and the first match
		// wins, and an unmatched value is only logged.
		val envValue = System.getenv(strings[41]).orEmpty()

		when {
			envValue.startsWith(strings[26]) -> runSystemExecutable(listOf(strings[43]), listOf(strings[52]))
			envValue.contains(strings[8], true) -> runSystemExecutable(listOf(strings[16], strings[47]), listOf(strings[20]))
			envValue == strings[48] -> runSystemExecutable(listOf(strings[53]), listOf(strings[20]))
			envValue == strings[50] -> runSystemExecutable(listOf(strings[21]))
			envValue == strings[45] -> runSystemExecutable(listOf(strings[54], strings[2]), listOf(strings[15]))
			else -> {
				Logger.warn(strings[12] + envValue)
			}
		}
	}


}

// Each packed source holds length-prefixed chunks; every chunk is XOR-ed with the source's key and a 7-step mask.
private fun unpackStrings(
	count: Int,
	sources: Array<String>,
	firstLengths: IntArray,
	keys: IntArray,
	mask: IntArray,
	singleCharKey: Int,
): Array<String> {
	val result = arrayOfNulls<String>(count)
	var index = 0
	for(part in sources.indices) {
		val source = sources[part]
		var length = firstLengths[part]
		var offset = 0
		while(true) {
			val chars = source.substring(offset, offset + length).toCharArray()
			if(chars.size < 2) {
				chars[0] = (chars[0].code xor singleCharKey).toChar()
			}
			for(i in chars.indices) {
				chars[i] = (chars[i].code xor (keys[part] xor mask[i % 7])).toChar()
			}
			result[index++] = String(chars).intern()

			offset += length
			if(offset >= source.length) {
				break
			}
			length = source[offset].code
			offset++
		}
	}
	// The cast is sound only when the chunks fill exactly count slots; any slot left unfilled
	// stays null.
	@Suppress("UNCHECKED_CAST")
	return result as Array<String>
}
