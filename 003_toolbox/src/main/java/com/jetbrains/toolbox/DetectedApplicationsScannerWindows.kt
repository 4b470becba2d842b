/*
 * Finds installed applications on Windows and turns them into feed items and install-directory
 * scans. scan() works through three sources in a fixed order: uninstall entries in the per-user
 * and machine-wide registry hives, each read in both registry views and handed to
 * scanApplicationByInstallDir; version keys in HKLM together with per-user variant keys; and
 * instances from VisualStudio2017.enumerateInstances with their local data folders. Each hit and
 * each variant becomes an addFeedItem call built by VisualStudio.makeVisualStudioFeedItem.
 * Registry paths, value names and most log text are taken from the companion strings table, which
 * the companion init fills before scan can run.
 */
package com.jetbrains.toolbox

import java.io.File
import com.jetbrains.toolbox.Win32Integration.RegistryHive
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerWindows(
  locals: LocalChannelProvider
) : DetectedApplicationsScanner(locals) {

  override fun scan() {
    // A non-null result changes how far each stage goes: the first qualifying entry ends that
    // stage, and missing files are logged but no longer cause a skip.
    val additional = ApplicationHandler.getApplicationManagers()

    //JetBrains related apps installed either per-user or machine-wide
    val uninstallHives = arrayOf(RegistryHive.RegistryHive_HKCU, RegistryHive.RegistryHive_HKLM)
    // The label lets the break below leave both the hive loop and the view loop at once.
    loop_scanner@ for (uninstallHive in uninstallHives) {
      for (tryx86 in arrayOf(true, false)) {
        val allItems = Win32Integration.listRegKeys(uninstallHive, strings[4], tryx86)

        for (key in allItems) {
          // Names rejected by canBeIntelliJApplicationName are skipped before any registry value
          // is read.
          if (!canBeIntelliJApplicationName(key)) continue

          var installerPath = Win32Integration.readRegValue(
            uninstallHive,
            strings[33] + key,
            strings[37],
            tryx86
          )

          // When that value is empty, the install root is taken as two levels above the icon file,
          // e.g. C:\A\bin\x.ico gives C:\A.
          if (installerPath.isEmpty()) {
            val iconPath = Win32Integration.readRegValue(
              uninstallHive,
              strings[22] + key,
              strings[35],
              tryx86
            )
            if (iconPath.isNotEmpty()) {
              val iconFile = File(iconPath)
              if (iconFile.exists()) {
                installerPath = iconFile.parentFile.parent
              }
            }
          }

          val installLoc = Win32Integration.readRegValue(
            uninstallHive,
            strings[22] + key,
            strings[3],
            tryx86
          )
          val uninstallerPath = Win32Integration.readRegValue(
            uninstallHive,
            strings[22] + key,
            strings[5],
            tryx86
          )

          // An entry needs all three values to be non-empty and the installer path to exist on
          // disk, otherwise it is skipped without logging.
          if (installerPath != "" && File(installerPath).exists() && installLoc != "" && uninstallerPath != "") {
            Logger.info(strings[31] + "$installerPath $installLoc" + strings[0] + "$uninstallerPath")
            scanApplicationByInstallDir(
              installerPath,
              Win32Integration.readRegValue(
                uninstallHive,
                strings[22] + key,
                strings[2],
                tryx86
              )
            )

            if (additional != null) break@loop_scanner
          }
        }
      }
    }

    //Standard VS bundle
    loop_old@ for (tryx86 in arrayOf(true, false)) {
      // Each subkey under this HKLM path is treated as one version key.
      loop_old_old@ for (oldVsKey in Win32Integration.listRegKeys(
        RegistryHive.RegistryHive_HKLM,
        strings[16],
        tryx86
      )) {
        val installPath =
          Win32Integration.readRegValue(
            RegistryHive.RegistryHive_HKLM,
            strings[16] + "" + oldVsKey,
            strings[9],
            tryx86
          )
        // Keys with no install directory, or one that is no longer on disk, are skipped.
        if (installPath == "" || !File(installPath).exists()) continue@loop_old_old

        val vsExecPath = File(installPath, strings[25])
        if (!vsExecPath.exists()) {
          Logger.info(strings[12] + installPath + strings[10] + vsExecPath + strings[17])
          if (additional == null) continue@loop_old_old
        }

        Logger.info(strings[20] + oldVsKey + strings[6] + installPath)

        // Falls back to the raw key name when the map has no display name for it.
        val displayVersion = ourVsMarketingVersionsMap[oldVsKey] ?: oldVsKey
        addFeedItem(
          VisualStudio.makeVisualStudioFeedItem(
            vsExecPath,
            oldVsKey,
            "",
            null,
            strings[23] + displayVersion
          )
        )

        for (maybeOurSub in Win32Integration.listRegKeys(RegistryHive.RegistryHive_HKCU, strings[16], tryx86)) {
          if (!maybeOurSub.startsWith(oldVsKey) && additional == null) continue
          if (maybeOurSub.startsWith(oldVsKey + "") && additional == null) continue
          if (maybeOurSub == oldVsKey && additional == null) continue

          // The variant is whatever follows the version key in the subkey name, e.g. version key
          // "10.0" and subkey "10.0Exp" give "Exp".
          val variant = maybeOurSub.drop(oldVsKey.length)
          Logger.info(strings[15] + variant)

          addFeedItem(
            VisualStudio.makeVisualStudioFeedItem(
              vsExecPath,
              oldVsKey,
              variant,
              null,
              strings[23] + displayVersion
            )
          )
          if (additional != null) break@loop_old
        }
      }
    }

    for (instance in VisualStudio2017.enumerateInstances()) {
      Logger.info("${strings[13]}${instance.instanceId} ${instance.displayName} ${instance.version}${strings[18]}${instance.installPath}")
      if (!File(instance.installPath).exists()) {
        Logger.warn("${strings[34]}${instance.installPath}${strings[26]}")
        if (additional == null) continue
      }

      // The executable is looked up relative to the instance's install path.
      val vsExecPath = File(instance.installPath, strings[21])
      if (!vsExecPath.exists()) {
        Logger.warn("${strings[30]}${vsExecPath.path}${strings[1]}${instance.installPath}${strings[27]}")
        if (additional == null) continue
      }

      addFeedItem(
        VisualStudio.makeVisualStudioFeedItem(
          vsExecPath,
          instance.version,
          "",
          instance.instanceId,
          instance.displayName
        )
      )

      // The same data folder under local app data is searched for every instance.
      val vsDataPath =
        File(StandardPaths.localAppData).div(strings[8]).div(strings[11])
      Logger.info(vsDataPath.path)

      // A version such as "15.0.26228" splits into ["15", "0", "26228"]; with fewer than two
      // parts, the data-folder search is skipped for that instance.
      val majorMinor = instance.version.split('.')
      if (majorMinor.size < 2) continue

      // listFiles returns null when the folder is missing or unreadable, so the loop below falls
      // back to an empty list.
      val directory = vsDataPath.listFiles { file ->
        return@listFiles file.name.matches(Regex(majorMinor[0] + "" + majorMinor[1] + "" + instance.instanceId + strings[14])) && file.isDirectory
      }

      // Names are sorted, so variant items are added in alphabetical order.
      for (suffixDir in directory?.map { i -> i.name }?.sorted() ?: emptyList()) {
        if ((suffixDir == majorMinor[0] + "" + majorMinor[1] + "" + instance.instanceId ||
            !suffixDir.startsWith(majorMinor[0] + "" + majorMinor[1] + "" + instance.instanceId)) && additional == null
        )
          continue

        // Drops the major+minor+instanceId prefix, e.g. major "15", minor "0" and id "abcd" turn
        // "150abcdExp" into "Exp".
        val variant = suffixDir.drop(majorMinor[0].length + majorMinor[1].length + instance.instanceId.length)
        Logger.info(strings[19] + vsDataPath.div(suffixDir).path)
        addFeedItem(
          VisualStudio.makeVisualStudioFeedItem(
            vsExecPath,
            instance.version,
            variant,
            instance.instanceId,
            instance.displayName
          )
        )

        // Here the whole scan ends, not only this loop.
        if (additional != null) return
      }
    }
  }

  companion object {
    /**
     * A one-character string has its character XORed with 14; longer strings come back as plain
     * character arrays.
     */
    private fun toXorChars(value: String): CharArray {
      val chars: CharArray = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 14).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with a mask that repeats every seven
     * positions, and the result is interned.
     */
    private fun decodeString5(i: Int, c: CharArray): String {
      for (i2 in c.indices) {
        val mask = when (i2 % 7) {
          0 -> 77
          1 -> 52
          2 -> 105
          3 -> 85
          4 -> 109
          5 -> 119
          else -> 14
        }
        c[i2] = (c[i2].code xor (i xor mask)).toChar()
      }
      return String(c).intern()
    }

    //decoded string table
    private val strings: Array<String> = Array(38) { "" }

    /**
     * The first chunk of each block has a fixed length, and every later chunk's length is the code
     * of the character just before it. Index keeps counting across both blocks, so the second
     * block's strings follow the first block's in the table.
     */
    init {
      // two encoded blocks of length-prefixed chunks, each with its own key
      var key = 39
      var index = 0
      var pos = -1
      var chunkLength = 2
      val data = ""
      var chunk = data.substring(++pos, pos + chunkLength)
      while (true) {
        strings[index++] = decodeString5(key, toXorChars(chunk))
        pos += chunkLength
        if (pos >= data.length) {
          break
        }
        chunkLength = data[pos].code
        chunk = data.substring(++pos, pos + chunkLength)
      }
      key = 6
      pos = -1
      chunkLength = 7
      val data2 = ""
      chunk = data2.substring(++pos, pos + chunkLength)
      while (true) {
        strings[index++] = decodeString5(key, toXorChars(chunk))
        pos += chunkLength
        if (pos >= data2.length) {
          break
        }
        chunkLength = data2[pos].code
        chunk = data2.substring(++pos, pos + chunkLength)
      }
    }

  }
}
