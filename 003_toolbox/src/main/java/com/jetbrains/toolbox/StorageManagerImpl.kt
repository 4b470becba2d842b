/*
 * Keeps the app's persistent Storage record in a state flow, loaded from a JSON file at
 * construction and rewritten after every state change. Loading falls back to a fresh record when
 * the file is missing, empty or unreadable, choosing a first run date by the kind of failure.
 * License acceptance is recorded as hex digests of the agreement text. A private string table is
 * rebuilt at class load by XOR-decoding chunked blobs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toISOString
import com.jetbrains.toolbox.manager.StorageManager

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

class StorageManagerImpl(private val storageFile: File, isInstall: Boolean = false) : StorageManager {
  private val parser: Json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = false
  }

  /**
   * loadStorage runs while this property initialises, before the init block, so the collector
   * below starts from the loaded value.
   */
  override val storage: MutableStateFlow<Storage> = MutableStateFlow(loadStorage(isInstall))

  init {
    // A StateFlow hands its current value to a new collector, so the file is written once right
    // after start and then after each distinct new value.
    GlobalScope.launch {
      // persist every change of the storage state
      storage.collect {
        saveStorage()
      }
    }

    // Only a successfully decoded file can still lack the date, because the failure fallbacks set
    // it unless installing.
    if (storage.value.firstRunDate == null && !isInstall) {
      // not the first launch, so take the first run date from the folder time stamp

      val toolboxFolder = storageFile.parentFile
      storage.update {
        it.copy(firstRunDate = toISOString(Instant.ofEpochMilli(toolboxFolder.lastModified())))
      }
    }
  }

  private fun loadStorage(isInstall: Boolean): Storage {
    try {
      val content = storageFile.readText()
      // An empty file counts as missing, so it gets today's date below.
      if (content.isEmpty()) throw IOException()
      return jsonx.decodeFromString(content)
    }
    catch (e: Throwable) {
      if (isInstall) return Storage()

      // FileNotFoundException is a subclass of IOException, so both missing and unreadable files
      // take the current time.
      if (e is FileNotFoundException || e is IOException) {
        return Storage(
          firstRunDate = toISOString(Instant.now())
        )
      }

      // storage exists but could not be loaded
      val toolboxFolder = storageFile.parentFile
      return Storage(
        firstRunDate = toISOString(Instant.ofEpochMilli(toolboxFolder.lastModified()))
      )
    }
  }

  fun checkLastStartedVersion() {
    // Snapshot builds never record their version.
    if (storage.value.lastStartedVersion != Build.version && !Build.isSNAPSHOT) {
      storage.update { it.copy(lastStartedVersion = Build.version) }
    }
  }

  fun getStorageObject(): JsonObject {
    return parser.encodeToJsonElement(storage.value).jsonObject
  }

  fun isLicenseAgreementAccepted(fullLicenseAgreementHtml: String): Boolean {
    // The digest algorithm name comes from the string table; the hex digest must match one saved
    // by setLicenseAgreementAccepted.
    val digest = MessageDigest.getInstance(s(8))
    digest.update(fullLicenseAgreementHtml.toByteArray())
    return storage.value.acceptedLicenseAgreementHashes.contains(digest.digest().toHex())
  }

  fun setLicenseAgreementAccepted(fullLicenseAgreementHtml: String) {
    val digest = MessageDigest.getInstance(s(5))
    digest.update(fullLicenseAgreementHtml.toByteArray())
    val hash = digest.digest().toHex()
    storage.update {
      it.copy(acceptedLicenseAgreementHashes = it.acceptedLicenseAgreementHashes + hash)
    }
  }

  private fun saveStorage() {
    // On Windows the file's attributes are reset before it is overwritten.
    if (OS.isWindows()) Win32Integration.setFileAttributesNormal(storageFile)
    storageFile.writeText(parser.encodeToString(storage.value))
  }

  private companion object {
    private val MASKS = intArrayOf(41, 51, 108, 36, 86, 38, 76)

    // string table kept in encoded form, decoded once on class load
    private val strings: Array<String> = decodeStrings()

    fun s(index: Int): String = strings[index]

    private fun decodeStrings(): Array<String> {
      val result = ArrayList<String>(10)
      unpack(result, "", 11, 113)
      unpack(result, "", 7, 25)
      return result.toTypedArray()
    }

    // each chunk after the first is prefixed by a char holding its length
    private fun unpack(out: MutableList<String>, blob: String, firstLength: Int, key: Int) {
      // The first chunk's length is given; after each chunk, the next char's code is the length of
      // the chunk that follows.
      var length = firstLength
      var pos = 0
      while (true) {
        out.add(decode(key, blob.substring(pos, pos + length)))
        pos += length
        if (pos >= blob.length) return
        length = blob[pos].code
        pos++
      }
    }

    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      // A one-char chunk gets an extra XOR with 0x4c before the common step.
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x4c).toChar()
      for (i in chars.indices) {
        // Each char is XORed with key XOR a mask picked by position mod 7, e.g. position 8 uses
        // MASKS[1].
        chars[i] = (chars[i].code xor (key xor MASKS[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
