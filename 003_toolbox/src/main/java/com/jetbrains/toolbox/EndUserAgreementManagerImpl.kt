/*
 * Tracks whether the user has accepted the current privacy policy. The bundled policy version is
 * read once from the first line of a resource, and the last accepted version is read from
 * SecurePreferences under keyName. The policy counts as accepted when the bundled major version is
 * not newer than the stored one. Setting true records the bundled version in SecurePreferences
 * and, on Windows, in an HKCU registry value. Setting false removes that registry value and ends
 * the process. Preference keys, log messages and resource names all come from string tables built
 * once by XOR-decoding packed chunks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import org.tinylog.kotlin.Logger
import java.io.InputStreamReader

/**
 * keyName defaults to entry 2 of the companion table and is the second key argument to every
 * SecurePreferences read and write here.
 */
class EndUserAgreementManagerImpl(private val keyName: String = agreementStrings[2]) :
  EndUserAgreementManager {

  override var accepted: Boolean
  get() {
    // Only major versions are compared, so a bundled 2.5 against a stored 2.1 counts as accepted,
    // while a bundled 3.0 against a stored 2.9 does not.
    return Version(actualPrivacyPolicyVersion.majorVersion()).compareTo(Version(lastAcceptedPrivacyPolicyVersion.majorVersion())) <= 0
  }

  set(value) {
    // Declining removes the Windows registry value and then terminates the JVM with status 1, so a
    // false assignment never returns to the caller normally.
    if (!value) {
      Logger.error(agreementStrings[7])
      if (OS.isWindows) {
        Win32Integration.deleteRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU,
                                        PRIVACY_POLICY_REGISTRY_PATH_RESHARPER, PRIVACY_POLICY_REGISTRY_KEY_RESHARPER)
      }
      System.exit(1)
      throw RuntimeException(agreementStrings[6])
    }
    else {
      Logger.info(agreementStrings[0])
      // The same serialized string goes to SecurePreferences and to the registry, so both stores
      // hold one value.
      val serializedVersion = actualPrivacyPolicyVersion.toString()
      SecurePreferences.put(agreementStrings[8], keyName, serializedVersion)
      if (OS.isWindows) {
        Win32Integration.writeRegValue(
          Win32Integration.RegistryHive.RegistryHive_HKCU,
          agreementStrings[9],
          agreementStrings[4],
          serializedVersion)
      }
    }
  }

  /**
   * This is computed on first access and then cached; a missing resource yields Version.ZERO
   * instead of failing.
   */
  private val actualPrivacyPolicyVersion: Version by lazy {
    this.javaClass.getResourceAsStream(PrivacyPolicyStrings.privacyPolicyStrings[3])?.use { input ->
      val firstLine: String = InputStreamReader(input).use { reader -> reader.buffered().readLine() }
      // Two table entries are removed from that line before trimming, and the rest is parsed as
      // the version.
      Version(firstLine
                .replace(PrivacyPolicyStrings.privacyPolicyStrings[4], "")
                .replace(PrivacyPolicyStrings.privacyPolicyStrings[0], "").trim())
    } ?: Version.ZERO
  }

  /**
   * This is re-read from SecurePreferences on every access; an absent entry is passed to Version
   * as an empty string.
   */
  private val lastAcceptedPrivacyPolicyVersion: Version
    get() = Version(SecurePreferences[agreementStrings[1], keyName] ?: "")


  /**
   * Holds the five strings used to locate and parse the policy resource, decoded the first time
   * the object is touched.
   */
  private object PrivacyPolicyStrings {
    val privacyPolicyStrings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(5)
      var count = 0
      // Two packed sections of length-prefixed chunks, each decoded with its own key
      var packed = ""
      // This seeds the length of the first chunk; each later chunk's length is the character that
      // comes just before it in packed.
      var chunkLength = '\u0004'.code
      var key = 93
      var index = 0
      var secondSection = false
      while (true) {
        decoded[count++] = decode(key, unmask(packed.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < packed.length) {
          chunkLength = packed[index].code
          index++
          continue
        }
        // When the first section is used up, the loop restarts on the second section with its own
        // seed length and key, and it stops once that section is also used up.
        if (secondSection) break
        secondSection = true
        packed = ""
        chunkLength = '\t'.code
        key = 31
        index = 0
      }
      @Suppress("UNCHECKED_CAST")
      privacyPolicyStrings = decoded as Array<String>
    }

    private fun unmask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Single-character chunks get an extra XOR with 0x77 before the shared decoding step.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x77).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Each character is XORed with key XOR a salt picked by position mod 7; for key 93 at
        // position 0 the mask is 93 xor 33 = 124.
        val salt = when (index % 7) {
          0 -> 33
          1 -> 58
          2 -> 48
          3 -> 126
          4 -> 114
          5 -> 51
          else -> 119
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }

  /**
   * Decoded once at class load into eleven entries, two of which are also kept under registry
   * names.
   */
  companion object {
    private val agreementStrings: Array<String>
    private val PRIVACY_POLICY_REGISTRY_KEY_RESHARPER: String
    private val PRIVACY_POLICY_REGISTRY_PATH_RESHARPER: String

    init {
      val decoded = arrayOfNulls<String>(11)
      var count = 0
      // Two packed sections of length-prefixed chunks, each decoded with its own key
      var packed = ""
      // Seed length and key for the first section; the second section switches to length 27 and
      // key 19.
      var chunkLength = '1'.code
      var key = 116
      var index = 0
      var secondSection = false
      while (true) {
        decoded[count++] = decode(key, unmask(packed.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < packed.length) {
          chunkLength = packed[index].code
          index++
          continue
        }
        if (secondSection) break
        secondSection = true
        packed = ""
        chunkLength = '\u001b'.code
        key = 19
        index = 0
      }
      @Suppress("UNCHECKED_CAST")
      agreementStrings = decoded as Array<String>
      // With these aliases, the delete and the write in the setter target the same registry path
      // and value name.
      PRIVACY_POLICY_REGISTRY_KEY_RESHARPER = agreementStrings[4]
      PRIVACY_POLICY_REGISTRY_PATH_RESHARPER = agreementStrings[9]
    }

    private fun unmask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          // For key 116 at position 0, the mask is 116 xor 109 = 25.
          0 -> 109
          1 -> 68
          2 -> 46
          3 -> 124
          4 -> 15
          5 -> 16
          else -> 92
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
