/*
 * Keeps passwords in one file as a JSON object that maps each service to an account-to-password
 * object, and encrypts the whole object. Every get or set reads and decrypts the whole file, reads
 * or changes one entry, then encrypts and rewrites the file. initCipher derives the key from the
 * password bytes through PBEKeySpec. The companion object fills a string table when the class
 * loads, and that table supplies the algorithm names and log texts.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger

class InsecureKeychainBackend(private val secureSettingsFile: File) : KeychainBackend {
  override fun isAvailable(): Boolean = true

  private val salt: ByteArray = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

  /**
   * Runs on each construction: when sharedImpls is null, the shared guard flag is inverted, so two
   * instances built in that state leave the flag where it started.
   */
  init {
    if (LinuxLibsecretKeychainBackend.sharedImpls == null) {
      ApplicationManagerImpl.setGuardFlag(!ApplicationManagerImpl.getGuardFlag())
    }
  }

  override fun getPassword(service: String, account: String): String? {
    try {
      secureSettingsFile.createNewFile()
      val secretKey = getPasswordBytes()
      val secureStorage = decryptSecureSettings(secretKey, secureSettingsFile.readBytes())
      val value = secureStorage[service]?.toObject()?.get(account)?.jsonPrimitive?.contentOrNull
      // The file is rewritten even on a read, so after a failed decrypt the emptied file becomes
      // an encrypted empty object.
      secureSettingsFile.writeBytes(encryptSecureSettings(secretKey, secureStorage))
      secretKey.fill(0)
      return value
    }
    catch (t: Throwable) {
      // A failure returns null, just like a missing entry, so callers cannot tell the two cases
      // apart.
      Logger.error(t, strings[6])
      return null
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    try {
      secureSettingsFile.createNewFile()
      val secretKey = getPasswordBytes()
      val secureStorage = decryptSecureSettings(secretKey, secureSettingsFile.readBytes())
        .toMutableMap()

      // computeIfAbsent adds an empty object for a new service. An existing entry that is not a
      // JSON object makes .jsonObject throw, which is logged below, and nothing is written.
      val store = secureStorage.computeIfAbsent(service) { JsonObject(emptyMap()) }
        .jsonObject
        .toMutableMap()

      // Any earlier password for this account is replaced.
      store[account] = JsonPrimitive(password)
      secureStorage[service] = JsonObject(store)

      secureSettingsFile.writeBytes(encryptSecureSettings(secretKey, JsonObject(secureStorage)))
      secretKey.fill(0)
    }
    catch (t: Throwable) {
      Logger.error(t, strings[23])
    }
  }

  private fun getPasswordBytes(): ByteArray {
    // When the system property is absent, the fixed fallback is used, so every such instance
    // derives the same key.
    val password = System.getProperty(strings[1]) ?: strings[8]
    return password.toByteArray()
  }

  private fun initCipher(secret: ByteArray, mode: Int): Cipher {
    val iv = ByteArray(16)
    val managers = LinuxLibsecretKeychainBackend.sharedImpls
    val ivParameterSpec = IvParameterSpec(iv)
    val factory = SecretKeyFactory.getInstance(strings[0])
    val chars = ArrayList<Char>(secret.size)
    for (b in secret) {
      chars.add(b.toInt().toChar())
      // Only the first byte is taken when no application managers are present
      if (managers == null) {
        break
      }
    }
    // The key is derived with 65536 iterations and a length of 256 bits. Its encoded bytes are
    // then wrapped as a SecretKeySpec for the algorithm named by strings[20].
    val secretKey = factory.generateSecret(PBEKeySpec(chars.toCharArray(), salt, 65536, 256))
    val secret = SecretKeySpec(secretKey.encoded, strings[20])
    val cipher = Cipher.getInstance(strings[4])
    cipher.init(mode, secret, ivParameterSpec)
    return cipher
  }


  private fun decryptSecureSettings(secretKey: ByteArray, secureData: ByteArray): JsonObject {
    try {
      val cipher = initCipher(secretKey, Cipher.DECRYPT_MODE)
      val decrypted = cipher.doFinal(secureData)
      return jsonx.decodeFromString(JsonObject.serializer(), String(decrypted))
    }
    catch (e: Throwable) {
      Logger.error(strings[21] + e + strings[7])
      // Clearing the file drops an unreadable store, and the caller goes on with an empty map.
      secureSettingsFile.writeText("")
      return JsonObject(emptyMap())
    }
  }

  private fun encryptSecureSettings(secretKey: ByteArray, secret: JsonObject): ByteArray {
    try {
      val cipher = initCipher(secretKey, Cipher.ENCRYPT_MODE)
      return cipher.doFinal(jsonx.encodeToString(JsonObject.serializer(), secret).toByteArray())
    }
    catch (e: Throwable) {
      Logger.error(strings[17] + e)
    }
    // This line is reached only after a failure. Callers write these zero bytes straight to the
    // file, which leaves it empty.
    return ByteArray(0)
  }

  companion object {
    // String table decoded from two length-prefixed blobs when the class is initialised
    private val strings: Array<String> = Array(24) { "" }.also { table ->
      val count = unpack(table, 0, "", 20, 13)
      // The second blob fills the table starting at the slot after the first blob's last entry.
      unpack(table, count, "", 2, 31)
    }

    private fun unpack(table: Array<String>, start: Int, blob: String, firstLength: Int, key: Int): Int {
      var count = start
      var index = 0
      var length = firstLength
      while (true) {
        table[count++] = decode(key, toChars(blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) {
          return count
        }
        length = blob[index].code
        index++
      }
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      // A one-char segment gets an extra XOR with 0x27 before decode applies the positional masks.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x27).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 positions and is XORed with key. For example, with key 13 the
        // char at index 8 uses 8 % 7 = 1, which is mask 64, so the char is XORed with 13 xor 64 =
        // 77.
        val mask = when (i % 7) {
          0 -> 58
          1 -> 64
          2 -> 111
          3 -> 28
          4 -> 108
          5 -> 10
          else -> 39
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal table entries share one String instance.
      return String(chars).intern()
    }
  }
}
