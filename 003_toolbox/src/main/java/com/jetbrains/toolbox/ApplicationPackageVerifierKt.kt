/*
 * Checks a downloaded file against a RemoteSignatureItem: verifyFileSize compares its byte length
 * with downloadSize, and verifyChecksums hashes it once per recognised algorithm and compares each
 * hex digest with the expected value, ignoring case. Mismatches go to errorResult, and checksums
 * that match are logged. Messages and algorithm names come from a 14-entry table filled at class
 * initialization from two encoded runs, decoded with keys 121 and 15.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import com.jetbrains.toolbox.util.getSHA256
import com.jetbrains.toolbox.util.getSHA512
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

// Encoded string table in two parts with different keys, decoded when the file class is initialized
private val fileVerificationMessages: Array<String> = run {
  val decoded = Array<String>(14) { "" }

  var index: Int = 0

  var encoded: String = ""
  var length: Int = "".length

  var segmentLength: Char = '\u0013'
  var offset: Int = -1

  l1@ while (true) {
    var key: Int = 121

    offset++

    var segment: String = encoded.substring(offset, offset + segmentLength.code)
    var phase: Int = -1

    var value: String

    // Phase -1 marks a segment from the first run. When that run ends, the else branch loads the
    // second run, and its segments use key 15 and phase 0 until its end breaks the outer loop.
    while (true) {
      value = decodeString(key, decodeChars(segment))

      when (phase) {
        0 -> {
          decoded[index] = value
          index++

          offset += segmentLength.code
          if (offset < length) {
            segmentLength = encoded[offset]
          } else {
            break@l1
          }
        }
        else -> {
          decoded[index] = value
          index++

          offset += segmentLength.code
          if (offset < length) {
            segmentLength = encoded[offset]
            continue@l1
          }

          encoded = ""
          length = "".length

          segmentLength = '\u0005'
          offset = -1
        }
      }

      key = 15

      offset++

      segment = encoded.substring(offset, offset + segmentLength.code)
      phase = 0
    }
  }

  return@run decoded
}

/**
 * A byte count that is either larger or smaller than expected goes to errorResult with both sizes.
 */
internal fun verifyFileSize(item: RemoteSignatureItem, file: File) {
  val downloadSize: Long = item.downloadSize
  val fileLength = file.length()
  if (fileLength != downloadSize) {
    errorResult(fileVerificationMessages[11] + downloadSize + fileVerificationMessages[9] + fileLength)
  }
}

internal fun verifyChecksums(item: RemoteSignatureItem, file: File) {
  var atLeastOneHashVerified = false
  // Entries whose alg matches neither table name are logged as warnings and skipped, and they do
  // not set atLeastOneHashVerified.
  for (zsums in item.checksums) {
    var md: MessageDigest? = null
    @Suppress("NON_EXHAUSTIVE_WHEN")
    when (zsums.alg) {
      fileVerificationMessages[8] -> md = getSHA256()
      fileVerificationMessages[1] -> md = getSHA512()
    }
    if (md == null) {
      Logger.warn(fileVerificationMessages[10] + zsums.alg + fileVerificationMessages[6])
      continue
    }

    verifyChecksum(file, md, zsums.value)
    atLeastOneHashVerified = true
  }

  // Reached with false when the list is empty or when no entry names a supported algorithm.
  if (!atLeastOneHashVerified) {
    errorResult(fileVerificationMessages[5])
  }
}

private fun verifyChecksum(file: File, hashAlgorithm: MessageDigest, expectedChecksum: String) {
  val actualChecksum = calcFileHash(file, hashAlgorithm)
  // Ignoring case lets an expected value in either upper- or lower-case hex match.
  if (!expectedChecksum.equals(actualChecksum, true)) {
    errorResult(
      fileVerificationMessages[0] + file +
          fileVerificationMessages[4] + expectedChecksum +
          fileVerificationMessages[13] + actualChecksum
    )
  }
  Logger.info(
    fileVerificationMessages[2] + file +
        fileVerificationMessages[7] + expectedChecksum +
        fileVerificationMessages[12] + actualChecksum
  )
}

private fun calcFileHash(file: File, hashAlgorithm: MessageDigest): String {
  // A missing path or a directory is reported before any stream is opened.
  if (!file.isFile) errorResult(fileVerificationMessages[3] + file)

  FileInputStream(file).use { inputStream ->
    val buffer = ByteArray(1 shl 20)
    do {
      val bytesRead: Int = inputStream.read(buffer)
      if (bytesRead > 0) {
        hashAlgorithm.update(buffer, 0, bytesRead)
      } else {
        break
      }

    } while (true)
  }

  // digest() finishes the hash and also resets the MessageDigest.
  return toHex(hashAlgorithm.digest())
}

private fun decodeChars(encoded: String): CharArray {
  val chars = encoded.toCharArray()
  if (chars.size < 2) {
    // Only a one-char input is changed, by XOR with 46.
    chars[0] = (chars[0].code xor 46).toChar()
  }
  return chars
}

/**
 * Same scheme as the object's decoder, with a different salt cycle. For example, index 0 with key
 * 121 gives the mask 121 xor 57 = 64, and index 1 with key 15 gives 15 xor 43 = 36.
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
      0 -> step = 57
      1 -> step = 43
      2 -> step = 77
      3 -> step = 92
      4 -> step = 75
      5 -> step = 23
      else -> step = 46
    }

    val salt: Int = step
    val mask: Int = mixKey xor salt
    buffer[index] = (current.code xor mask).toChar()
    ++index
  }

  return (String(buffer) as java.lang.String).intern()
}
