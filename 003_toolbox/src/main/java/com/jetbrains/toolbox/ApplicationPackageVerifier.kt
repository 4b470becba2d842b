/*
 * Compares remote feed items by shared checksums and checks a downloaded file against a signature
 * item, first by size and then by checksums, using the top-level functions verifyFileSize and
 * verifyChecksums. It also holds a string table filled when the object initializes: an encoded
 * string is split into length-prefixed segments, and each segment goes through decodeChars and
 * then decodeString.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import java.io.File

object ApplicationPackageVerifier {
  // Encoded string table, decoded segment by segment when the object is initialized
  private val fileVerificationMessages: Array<String> = run {
    val decoded = Array<String>(2) { "" }

    var index: Int = 0

    var encoded: String = ""
    var length: Int = "".length

    var segmentLength: Char = '\u0004'
    var offset: Int = -1

    while (true) {
      // Each segment is preceded by one char that holds its length, and this increment steps past
      // that char before the segment is read.
      offset++

      val segment: String = encoded.substring(offset, offset + segmentLength.code)
      val key: Int = 11

      val value: String = decodeString(key, decodeChars(segment))
      decoded[index] = value

      index++

      offset += segmentLength.code
      if (offset < length) {
        segmentLength = encoded[offset]
      } else {
        break
      }
    }

    return@run decoded
  }

  /**
   * Compares every pair and returns true at the first checksum the two items share; if either list
   * is empty, the result is false.
   */
  fun isSameBySignature(first: RemoteFeedItem, second: RemoteFeedItem): Boolean {
    val firstSignature = first.checksums
    val secondSignature = second.checksums
    for (firstSignatureElement in firstSignature) {
      for (secondSignatureElement in secondSignature) {
        if (firstSignatureElement == secondSignatureElement) {
          return true
        }
      }
    }
    return false
  }

  /**
   * Size is checked before checksums, so a file of the wrong length is reported before any hashing
   * starts.
   */
  internal fun verify(item: RemoteSignatureItem, file: File) {
    verifyFileSize(item, file)
    verifyChecksums(item, file)
  }

  /**
   * Only a one-char input is changed, by XOR with 108; longer inputs come back unchanged.
   */
  private fun decodeChars(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 108).toChar()
    }
    return chars
  }

  /**
   * XORs each char in place with key xor a salt chosen by index mod 7. For example, index 8 uses
   * salt 80, so with key 11 the mask is 11 xor 80 = 91.
   */
  private fun decodeString(key: Int, chars: CharArray): String {
    val size: Int = chars.size
    val buffer: CharArray = chars
    val mixKey: Int = key
    val limit: Int = size
    var index: Int = 0

    while (limit > index) {
      val current: Char = buffer[index]
      val step: Int
      when (index % 7) {
        0 -> step = 22
        1 -> step = 80
        2 -> step = 79
        3 -> step = 87
        4 -> step = 36
        5 -> step = 72
        else -> step = 108
      }

      val salt: Int = step
      val mask: Int = mixKey xor salt
      buffer[index] = (current.code xor mask).toChar()
      ++index
    }

    return (String(buffer) as java.lang.String).intern()
  }
}
