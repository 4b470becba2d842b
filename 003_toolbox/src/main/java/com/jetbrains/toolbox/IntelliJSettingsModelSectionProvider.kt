/*
 * Reads and writes the heap size and data-folder settings of an installed IntelliJ-platform tool
 * through its channel vmoptions file. generateModelSettingsSection parses the active vmoptions
 * into a VmOptionsEditor. It fills model.intellij with the current Xmx, a default Xmx from the
 * feed item's platform data, and a data folder derived from two system properties.
 * applyModelSettingsSection saves channel settings first, then compares the model against the file
 * and rewrites only what differs, calling IntelliJSettings.ensureCorrectSettings after each edit.
 * Log text, error text and property names come from tables built by decodeStringTable at
 * initialization.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import org.tinylog.kotlin.Logger
import java.io.File

class IntelliJSettingsModelSectionProvider(private val channelSettings: ChannelSettingsManagerBase,
                                           private val intelliJPluginsProxy: IntelliJPluginsProxy) : SettingsModelSectionProvider {

  override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    // Items without intelliJPlatform data are skipped, and model.intellij is left untouched.
    val intellijTool = item.feedItem.intelliJPlatform ?: return

    // A failure reading the file is reported through errorResult, with the exception message
    // appended and the cause attached.
    val vmoptions = try {
      getActiveVmOptions(item)
    }
    catch (e: Throwable) {
      errorResult(strings[5] + strings[16] + e.message, e)
    }

    model.intellij = IntelliJModel(
      vmoptions.xmx,
      getDefaultXmx(intellijTool),
      getDataLocation(vmoptions)
    )
  }

  /**
   * The result is what applyModelSettingsSection compares with the model's dataLocation.
   */
  private fun getDataLocation(vmoptions: VmOptionsEditor) =
    getCommonDataFolder(
      vmoptions.getSystemProperty(strings[6]),
      vmoptions.getSystemProperty(strings[0])
    )

  override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    // Channel settings are loaded and saved back before the vmoptions file is read; a save failure
    // goes to errorResult.
    val settings = channelSettings.loadChannelSettings(item)
    try {
      channelSettings.saveChannelSettings(item, settings)
    }
    catch (e: Throwable) {
      errorResult(strings[3] + e.message, e)
    }
    val vmoptionsFile = getChannelVmOptionsPath(item)
    if (!vmoptionsFile.exists()) {
      errorResult(strings[1] + vmoptionsFile)
    }

    // Both comparisons below use this single snapshot, so the data-location check sees the file as
    // it was before any Xmx edit.
    val currentOptions = getActiveVmOptions(item)

    val currentXmx = currentOptions.xmx

    // A model with no intellij section, or with a null xmx, is treated as an error.
    val newXmx = model.intellij?.xmx ?: errorResult(strings[15])
    if (currentXmx != newXmx) {
      Logger.info(strings[14] + currentXmx + strings[11] + newXmx)
      editVmOptions(vmoptionsFile) {
        it.setXmx(newXmx)
      }
      IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
    }

    val currentDataLocation = getDataLocation(currentOptions)
    // dataLocation may be null, and null against a non-null current folder counts as a change.
    val newDataLocation = model.intellij?.dataLocation

    if (currentDataLocation != newDataLocation) {
      Logger.info(strings[4] + currentDataLocation + strings[7] + newDataLocation)
      editVmOptions(vmoptionsFile) { editor ->
        val normalizedDataPath = (newDataLocation ?: "").trim().removeSuffix("")

        // A null or blank new location removes three system properties. Otherwise three properties
        // are set to paths built from the trimmed location plus fixed suffixes, passed through
        // toNativeSeparatorsInVmOptions.
        if (normalizedDataPath.isEmpty()) {
          editor.removeSystemProperty(dataPathStrings[5])
          editor.removeSystemProperty(dataPathStrings[9])
          editor.removeSystemProperty(dataPathStrings[1])
        }
        else {
          editor.setSystemProperty(dataPathStrings[8], toNativeSeparatorsInVmOptions(File(normalizedDataPath + dataPathStrings[4])))
          editor.setSystemProperty(dataPathStrings[6], toNativeSeparatorsInVmOptions(File(normalizedDataPath + dataPathStrings[3])))
          editor.setSystemProperty(dataPathStrings[2], toNativeSeparatorsInVmOptions(File(normalizedDataPath + dataPathStrings[0])))
        }
      }
      IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
    }
  }

  /**
   * Eighteen entries, decoded once per instance.
   */
  private val strings = decodeStringTable(
    18,
    "", 16, 123,
    "", 2, 58,
    0x6e, intArrayOf(35, 15, 10, 79, 65, 28, 110)
  )

  private fun getActiveVmOptions(localItem: LocalFeedItem): VmOptionsEditor {
    val vmoptionsFile = getChannelVmOptionsPath(localItem)
    return VmOptionsEditor.readVmOptions(vmoptionsFile)
  }

  /**
   * If the default vmoptions content has no Xmx, the content is logged and a fixed table entry is
   * returned instead.
   */
  private fun getDefaultXmx(platformData: IntelliJPlatformData): String {
    val default = platformData.vmOptionsContent
    return VmOptionsEditor.fromString(default).xmx ?: run {
      Logger.error(strings[17] + default)
      strings[9]
    }
  }

  companion object {
    /**
     * canonicalPath resolves relative segments before any Windows-specific replacement is applied.
     */
    fun toNativeSeparatorsInVmOptions(path: File): String =
      if (OS.isWindows()) path.canonicalPath.replace("", companionStrings[7]) else path.canonicalPath

    /**
     * entry.localItem must be a LiteLocalFeedItem or the cast throws; a missing file is only
     * logged and nothing is opened.
     */
    fun openChannelVmOptionsFile(entry: ApplicationManagerModelLocalEntry, osIntegrationManager: OSIntegrationManager) {
      val vmoptionsFile = getChannelVmOptionsPath(entry.localItem as LiteLocalFeedItem)
      if (!vmoptionsFile.exists()) {
        Logger.error(companionStrings[3] + vmoptionsFile)
        return
      }
      osIntegrationManager.editFile(vmoptionsFile.absolutePath)
    }

    private val companionStrings = decodeStringTable(
      8,
      "", 36, 120,
      "", 20, 110,
      0x24, intArrayOf(127, 61, 115, 115, 67, 3, 36)
    )
  }

}

/**
 * Ten entries holding the data-path property names and path suffixes used by
 * applyModelSettingsSection.
 */
private val dataPathStrings = decodeStringTable(
  10,
  "", 11, 126,
  "", 16, 124,
  0xc, intArrayOf(88, 12, 90, 17, 4, 48, 12)
)

// Each blob holds chunks; every chunk after the first is prefixed by its length as one char.
// A chunk is decoded by XOR with the blob's key and a 7-entry position table.
private fun decodeStringTable(count: Int,
                              firstBlob: String, firstChunkLength: Int, firstKey: Int,
                              secondBlob: String, secondChunkLength: Int, secondKey: Int,
                              singleCharMask: Int, positionMask: IntArray): Array<String> {
  // index runs across both blobs, so their chunks together must number exactly count or the array
  // write fails.
  val result = Array(count) { "" }
  var index = 0
  for ((blob, initialLength, key) in listOf(Triple(firstBlob, firstChunkLength, firstKey),
                                            Triple(secondBlob, secondChunkLength, secondKey))) {
    var chunkLength = initialLength
    var offset = 0
    while (true) {
      // For example, with a first chunk length of 16 the chunk covers offsets 0–15. If the char at
      // 16 has code 5, the next chunk covers 17–21 and offset then becomes 22.
      val chars = blob.substring(offset, offset + chunkLength).toCharArray()
      // Single-char chunks get an extra XOR with singleCharMask before the positional XOR.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
      }
      for (position in chars.indices) {
        // The position table repeats every 7 chars because of position % 7.
        chars[position] = (chars[position].code xor (key xor positionMask[position % 7])).toChar()
      }
      // intern makes equal decoded strings share one instance with matching literals.
      result[index++] = String(chars).intern()
      offset += chunkLength
      if (offset >= blob.length) break
      chunkLength = blob[offset].code
      offset++
    }
  }
  return result
}
