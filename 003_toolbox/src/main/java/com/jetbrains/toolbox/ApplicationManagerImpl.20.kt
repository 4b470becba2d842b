package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl : ApplicationManager, RemoteFeedItemInstallHandler, ProtocolHandler {

  private val statisticsManager = Services.getStatisticsManager() as StatisticsManagerImpl

  private val storageManager = (Services.getStorageManager() as StorageManagerImpl)

  private val settings = Services.getChannelSettingsManager()

  private val filter : ApplicationFilter = Services.getApplicationFilter()

  private suspend fun skipUpdate(local: ApplicationManagerModelLocalEntry, skipItem: RemoteFeedItem) {
    try {
      val localItem = local.localItem
      Logger.info(strings[90] + skipItem)
      val settingsMap = local.settings
      val filter = LocalApplicationsFilter.fromSettingsJSON(settingsMap)
      filter.skipUpdate(skipItem.build)
      val channel = localItem.channel
      settings.updateSettings(channel, filter::toSettingsJSON)

      try {
        statisticsManager.event_SkipUpdate(localItem.applicationType, local.rootItem.build, skipItem.build)
      } catch (t: Throwable) {
        Logger.error(t, strings[109])
      }

    } catch (t: Throwable) {
      Logger.error(t, strings[109])
    }
  }

  override suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
    storageManager.setLicenseAgreementAccepted(licenseAgreement.fullHtml)
  }

  companion object {

    private lateinit var strings: Array<String>

    private var guardFlag = false

    @JvmStatic
    fun setGuard(value: Boolean) {
      guardFlag = value
    }

    @JvmStatic
    fun isGuardSet(): Boolean {
      return guardFlag
    }

    @JvmStatic
    fun isGuardClear(): Boolean {
      if (!isGuardSet()) {
        return true
      }
      return false
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
      throw thrown as T
    }

    // Returns the entries whose activation lists the given application type among the types it dominates.
    fun findDominatingActivationItem(
      items: MutableList<ApplicationManagerModelLocalEntry>,
      applicationType: String
    ): List<ApplicationManagerModelLocalEntry> {
      val result: MutableList<ApplicationManagerModelLocalEntry> = ArrayList()

      for (item in items) {
        val activation = item.localItem.feedItem.activation
        if (activation?.dominates?.any { applicationType.equals(it, ignoreCase = true) } == true) {
          result.add(item)
          if (ApplicationHandler.loadImpls() != null) return result
        }
      }
      return result
    }

    private fun toMaskedChars(s: String): CharArray {
      val result = s.toCharArray()
      if (result.size < 2) result[0] = (result[0].code xor 0x22).toChar()
      return result
    }

    private fun decodeMaskedString(seed: Int, result: CharArray): String {
      var key: Int
      for (index in result.indices) {
        when (index % 7) {
          0 -> key = 37
          1 -> key = 58
          2 -> key = 96
          3 -> key = 18
          4 -> key = 30
          5 -> key = 106
          else -> key = 34
        }

        result[index] = (result[index].code xor (seed xor key)).toChar()
      }
      return String(result).intern()
    }

    private fun toXorChars(s: String): CharArray {
      val result = s.toCharArray()
      if (result.size < 2) result[0] = (result[0].code xor 0x20).toChar()
      return result
    }

    private fun decodeString(seed: Int, result: CharArray): String {
      var key: Int
      for (index in result.indices) {
        when (index % 7) {
          0 -> key = 12
          1 -> key = 88
          2 -> key = 19
          3 -> key = 33
          4 -> key = 106
          5 -> key = 46
          else -> key = 32
        }

        result[index] = (result[index].code xor (seed xor key)).toChar()
      }
      return String(result).intern()
    }

    private val lookupStrings = run {
      val strings = arrayOfNulls<String>(2)
      val xorStr = ""
      var i0 = 0

      run {
        var i2 = 15
        var i1 = -1
        while (true) {
          i1++
          strings[i0++] = decodeString(5, toXorChars(xorStr.substring(i1, i1 + i2)))
          i1 += i2
          if (i1 >= "".length) break
          i2 = xorStr[i1].code
        }
      }

      strings
    }
  }
}
