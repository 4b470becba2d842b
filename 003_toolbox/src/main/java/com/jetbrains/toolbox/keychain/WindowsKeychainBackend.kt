/*
 * Stores and reads passwords in the Windows credential store through JNA bindings to the CredRead,
 * CredWrite, CredDelete and CredFree calls, keyed by the account name alone. getPassword reads a
 * generic credential, decodes its blob as UTF-8 and frees the system-owned structure in a finally
 * block. setPassword writes a credential built by buildCred, or deletes the entry when given an
 * empty password. Read failures are logged and turn into null, while write and delete failures are
 * swallowed, so callers see only null or no effect.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32Util
import org.tinylog.kotlin.Logger

internal class WindowsKeychainBackend : KeychainBackend {
  override fun isAvailable(): Boolean = OS.isWindows

  override fun getPassword(service: String, account: String): String? {
    val pcred = PCREDENTIAL()
    try {
      return try {
        // Type 1 and flags 0 match the generic credential that buildCred writes; on success
        // CredRead fills pcred with a system-allocated pointer that must later be released with
        // CredFree.
        return if (CredAdvapi32.INSTANCE.CredRead(account, 1, 0, pcred)) {
          // The blob is copied out by its byte count rather than read as a terminated string, and
          // a null blob yields an empty string instead of null.
          val credBlob = CREDENTIAL(pcred.credential!!)
          (credBlob.CredentialBlob?.getByteArray(0, credBlob.CredentialBlobSize) ?: ByteArray(0)).toString(Charsets.UTF_8)
        }
        else {
          val error = Kernel32Util.getLastErrorMessage()
          Logger.debug(strings[5]
                       + account
                       + strings[0]
                       + error)
          null
        }
      }
      catch (t: Throwable) {
        Logger.error(t)
        null
      }

    }
    finally {
      // Runs on success and failure alike; the pointer stays null when CredRead allocated nothing,
      // so nothing is freed then.
      pcred.credential?.apply {
        CredAdvapi32.INSTANCE.CredFree(this)
      }
    }
  }

  override fun setPassword(service: String, account: String, password: String) {
    if (password.isEmpty()) {
      // an empty password removes the stored entry
      try {
        CredAdvapi32.INSTANCE.CredDelete(account, 1, 0)
      }
      catch (_: Throwable) {
      }
    }
    else {
      // Kotlin's toByteArray defaults to UTF-8, which matches the decoding in getPassword.
      val password = password.toByteArray()
      // The account is both target name and user name, so writing the same account again replaces
      // the entry that getPassword reads back.
      val credential = buildCred(account, account, password)
      try {
        CredAdvapi32.INSTANCE.CredWrite(credential, 0)
      }
      catch (_: Throwable) {
      }
    }
  }

  /**
   * CredentialBlobSize must be the byte count of the encoded password, not its character count, or
   * the read side copies the wrong length.
   */
  private fun buildCred(key: String, username: String, credentialBlob: ByteArray): CREDENTIAL {
    val credential = CREDENTIAL()
    credential.apply {
      // no flags
      Flags = 0
      // using generic credentials type
      Type = 1
      // the name of the credential target
      TargetName = WString(key)
      // the size of the password in bytes
      CredentialBlobSize = credentialBlob.size
      // the password itself
      CredentialBlob = byteArrayPointer(credentialBlob)
      // set it to be persisted per user
      Persist = 2
      // the username to login
      UserName = WString(username)
    }
    return credential
  }

  companion object {
    /**
     * Filled once when the class loads; getPassword takes entries 5 and 0 for its debug message.
     */
    private val strings: Array<String?>

    // Decodes the encoded string table
    init {
      val table = arrayOfNulls<String>(8)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = 2
      var pos = -1
      var key = 5
      var secondPart = false
      // Each pass decodes one chunk whose length is the character just before it; when the first
      // string runs out the loop switches once to a second string and key, then stops.
      while (true) {
        pos++
        table[index++] = decodeString(key, decodeChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          chunkLength = data[pos].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        length = data.length
        chunkLength = 7
        pos = -1
        key = 105
        secondPart = true
      }
      strings = table
    }

    private fun decodeChars(text: String): CharArray {
      val chars = text.toCharArray()
      // A single-character chunk gets an extra XOR before decodeString.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3e).toChar()
      }
      return chars
    }

    /**
     * XORs each character with the key combined with a mask that repeats every seven positions,
     * then interns the result.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 117
          1 -> 39
          2 -> 94
          3 -> 127
          4 -> 57
          5 -> 36
          else -> 62
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
