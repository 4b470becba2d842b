/*
 * Keeps an installed IntelliJ-based IDE item in step with the machine's enterprise setup, using
 * strings taken from tables that the companion object decodes when the class loads. Both install
 * and refresh lead to configureItem, which reads the enterprise config, its path and the
 * enterprise account's primary account. When all of these are present, it sets a system property
 * in the channel VM options to the config path and then downloads and unpacks a plugin from the
 * enterprise server if it is not already on disk. When any of them is missing, it removes that
 * property and deletes the plugin folder.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationPackageExtractor
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.OauthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.getPluginsPath
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.isEmptyDirectory
import org.tinylog.kotlin.Logger
import unnamed.enterprise
import java.io.File
import java.util.UUID

class EnterpriseApplicationHandler(
  private val downloadManager: DownloadManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val accountManager: AccountManager,
  private val progressManager: ProgressManager
) : ApplicationHandler() {
  companion object {
    // Encoded string table of this class, decoded on class load
    private val strings: Array<String> = ArrayList<String>(30).also {
      val table = intArrayOf(9, 34, 1, 26, 82, 25, 73)
      decodeBlock(it, "", 36, 55, 0x49, table)
      decodeBlock(it, "", 30, 85, 0x49, table)
    }.toTypedArray()

    // Encoded strings used when setting the VM option
    private val setOptionStrings: Array<String> = ArrayList<String>(3).also {
      decodeBlock(it, "", 26, 124, 0x27, intArrayOf(56, 23, 42, 75, 52, 40, 39))
    }.toTypedArray()

    // Encoded strings used when removing the VM option
    private val removeOptionStrings: Array<String> = ArrayList<String>(2).also {
      decodeBlock(it, "", 19, 113, 0x3e, intArrayOf(91, 116, 7, 3, 11, 91, 62))
    }.toTypedArray()

    private val TBE_KEY = strings[27]
    private val PLUGIN_FOLDER_NAME = strings[3]

    /**
     * Decodes a blob of segments into [target]; each segment after the first
     * is preceded by a char holding its length.
     */
    private fun decodeBlock(
      target: MutableList<String>,
      blob: String,
      firstLength: Int,
      key: Int,
      singleCharMask: Int,
      table: IntArray
    ) {
      // index starts at -1 so the increment at the top of the loop puts the first segment at 0;
      // with firstLength 3 the segment is chars 0..2, index moves to 3, the length of the next
      // segment is read from the char there, and that segment starts at 4.
      var length = firstLength
      var index = -1
      while (true) {
        index++
        target.add(decodeSegment(blob.substring(index, index + length), key, singleCharMask, table))
        index += length
        // The loop stops only when index reaches or passes the end of the blob, so the blob must
        // end exactly after a segment.
        if (index >= blob.length) {
          break
        }
        length = blob[index].code
      }
    }

    private fun decodeSegment(segment: String, key: Int, singleCharMask: Int, table: IntArray): String {
      val chars = segment.toCharArray()
      // A one-char segment is XORed with singleCharMask first, on top of the per-position XOR
      // below.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
      }
      for (i in chars.indices) {
        // The mask depends on position modulo 7; for i = 8 it is key xor table[1].
        chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }

  override val name: String
    get() = strings[28]

  override suspend fun onApplicationInstalled(
    item: LocalFeedItem,
    progress: ActionProgress
  ) {
    configureItem(item, progress)
  }

  /**
   * A progress passed in by the caller is reused as is. With none, a hidden progress is created
   * and `use` closes it once configureItem returns or throws.
   */
  override suspend fun onApplicationRefresh(
    item: LocalFeedItem,
    progress: ActionProgress?
  ) {
    if (progress != null) {
      configureItem(item, progress)
      return
    }
    progressManager.createProgress(
      strings[5],
      ActionProgress.ProgressType.HIDDEN,
      true
    ).use {
      configureItem(item, it)
    }
  }

  /**
   * Sets up the enterprise VM option and plugin when an enterprise config and account are present,
   * removes them otherwise
   */
  private suspend fun configureItem(item: LocalFeedItem, progress: ActionProgress) {
    // Items with no IntelliJ platform data return here without any change, so they are neither
    // enabled nor disabled.
    val feedIntellij = item.feedItem.intelliJPlatform ?: return
    val config = enterpriseConfigManager.solidConfig.value
    val configPath = enterpriseConfigManager.getConfigPath()
    val account = accountManager.enterprise
    val primaryEnterpriseAccount =
      account?.primaryAccount?.value

    // Any one missing piece is enough to strip the VM option and the plugin from the item.
    if (account == null
      || config == null
      || configPath == null
      || primaryEnterpriseAccount == null
    ) {
      disableEnterprise(item)
      return
    }

    enableEnterprise(
      item,
      progress,
      config,
      configPath,
      account,
      primaryEnterpriseAccount,
      feedIntellij
    )
  }

  private suspend fun enableEnterprise(
    item: LocalFeedItem,
    progress: ActionProgress,
    config: TbeMachineConfig,
    configPath: File,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    enterpriseAccount: ToolboxEnterpriseAccount,
    feedIntellij: IntelliJPlatformData
  ) {
    // The VM option is written before the plugin check, so it is set even when the download later
    // fails.
    setRequiredVmOptionParameter(item, configPath)
    installRequiredPluginIfNeeded(
      progress,
      config,
      feedIntellij,
      item,
      enterpriseAccountProvider,
      enterpriseAccount
    )
  }

  private fun disableEnterprise(item: LocalFeedItem) {
    removeRequiredVmOptionParameter(item)
    uninstallPluginIfPresent(item)
  }

  private fun setRequiredVmOptionParameter(item: LocalFeedItem, configPath: File) {
    IntelliJSettings.editChannelVmOptions(item) {
      it.setSystemProperty(setOptionStrings[1], configPath.absolutePath)
    }
  }

  private fun removeRequiredVmOptionParameter(item: LocalFeedItem) {
    IntelliJSettings.editChannelVmOptions(item, true) {
      it.removeSystemProperty(removeOptionStrings[0])
    }
  }

  private suspend fun installRequiredPluginIfNeeded(
    progress: ActionProgress,
    config: TbeMachineConfig,
    feedIntellij: IntelliJPlatformData,
    item: LocalFeedItem,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    enterpriseAccount: ToolboxEnterpriseAccount
  ) {
    // A plugins path set as a system property in the channel VM options wins over the feed's
    // default plugins directory.
    val channelPluginPath =
      IntelliJSettings.getChannelVmOptions(item)
        .getSystemProperty(strings[22])
        ?.let {
          File(it)
        }
    val itemPluginPath = channelPluginPath ?: feedIntellij.defaultPluginsDirectory
    val enterprisePluginPath = itemPluginPath / PLUGIN_FOLDER_NAME
    // Only an existing, non-empty folder skips the download; an empty folder is treated as not
    // installed.
    if (enterprisePluginPath.exists() && !enterprisePluginPath.isEmptyDirectory()) {
      Logger.debug(strings[2] + item.feedItem.name)
      return
    }
    progress.update(i18n.tr(strings[12]))

    // The download URL is built from the server URL plus product code, build, OS type and CPU
    // architecture.
    val downloadUrl =
      "${config.tbeServerUrl}${strings[11]}${feedIntellij.productCode}${strings[7]}${item.feedItem.build}${strings[23]}${OS.type}${strings[21]}${OS.cpuArch}"
    // A random UUID file name keeps runs from overwriting each other's files in the shared
    // download directory.
    val targetFile =
      downloadManager.downloadDirectory / "${UUID.randomUUID()}${strings[18]}"
    val session = downloadManager.createSession()
    // The cast throws if the provider returns a token of another type, before any download starts.
    val token =
      enterpriseAccountProvider.getToken(
        session,
        enterpriseAccount
      ) as OauthSecureToken
    val headers = token.authorizationHeader

    val result = session.getFile(
      downloadUrl,
      targetFile,
      -1L,
      progress,
      headers
    )

    // Every outcome is logged, but only Downloaded leads on to extraction.
    when (result) {
      is DownloadResult.Downloaded -> Logger.info(strings[0])
      DownloadResult.Cancelled -> Logger.warn(strings[19])

      is DownloadResult.NotConnected -> Logger.error(strings[6] + result.error)

      DownloadResult.NotModified -> Logger.info(strings[8])

      is DownloadResult.Failed -> Logger.error(strings[15] + result.error)
    }

    if (result is DownloadResult.Downloaded) {
      // The archive is unpacked into the plugins directory itself, the parent of the folder
      // checked above.
      ApplicationPackageExtractor.extractZip(targetFile, itemPluginPath)
      targetFile.delete()
      Logger.info(strings[29] + itemPluginPath.absolutePath)
    } else {
      // Any exception from deleting a partial or absent file is caught so it cannot escape this
      // method.
      runCatching { targetFile.delete() }
    }
  }

  private fun uninstallPluginIfPresent(item: LocalFeedItem) {
    // The folder is looked up under item.getPluginsPath(), not under the VM-option path used when
    // installing.
    val pluginsPath = item.getPluginsPath()
    val pluginDirectory = pluginsPath / strings[20]
    if (!pluginDirectory.exists()) {
      Logger.debug(strings[16] + item.feedItem.name)
      return
    }
    // deleteRecursively returns false if anything could not be removed, and the warning then gives
    // the folder's absolute path.
    if (pluginDirectory.deleteRecursively()) {
      Logger.debug(strings[17] + item.feedItem.name)
    } else {
      Logger.warn(strings[4] + item.feedItem.name + strings[24] + pluginDirectory.absolutePath)
    }
  }
}
