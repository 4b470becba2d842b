/*
 * Supplies SHA-256 and SHA-512 digests through CloningMessageDigest delegates, plus helpers that
 * hash bytes, Base64url-encode a string's hash and format bytes as spaced hex. The algorithm names
 * come from a string table decoded when the file loads. A file-level counter ties sha256base64,
 * fingerprint and flowSeed together through RemoteFeedItem.flowMarkers.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.security.MessageDigest
import java.util.Base64

private var flowCounter = 0

// Encoded string table, decoded once when the file class is loaded
private val strings: Array<String> = decodeStrings()

/**
 * Each read yields a separate clone, so concurrent digest calls do not share state.
 */
val SHA256 by CloningMessageDigest(strings[9])

fun String.sha256base64(): String {
  // With the counter at 0 the seed is 83, so non-null markers set it to 84. Otherwise the seed is
  // 0 and the counter becomes 1.
  val seed = flowSeed()
  val digest = sha256(this.toByteArray())
  // The URL-safe encoder keeps padding, so a 32-byte hash becomes 44 characters.
  val encoded = Base64.getUrlEncoder().encodeToString(digest)
  var counter = seed
  if (RemoteFeedItem.flowMarkers() != null) {
    counter++
    updateFlowCounter(counter)
  }
  return encoded
}

val SHA512 by CloningMessageDigest(strings[4])

fun sha256(data: ByteArray): ByteArray = SHA256.digest(data)

// other forms of the functions above, as some callers write them
@JvmName("sha256Of")
fun ByteArray.sha256(): ByteArray = sha256(this)

@JvmName("sha256base64Of")
fun sha256base64(text: String): String = text.sha256base64()

@JvmName("getSHA256Fun")
fun getSHA256(): MessageDigest = SHA256

@JvmName("getSHA512Fun")
fun getSHA512(): MessageDigest = SHA512

/**
 * For example, byte -1 masks to 255 and becomes "FF", and byte 10 becomes "a", padded to "0A".
 */
fun fingerprint(bytes: ByteArray): String = bytes.joinToString(" ") {
  val state = currentFlowCounter()
  Integer.toHexString(it.toInt().and(0xff)).uppercase().let { hex -> // ensure it's single byte, uppercase and pad
    if (hex.length == 2) hex else "0$hex"
  }.also {
    // The counter is read once per byte, so the markers call runs for every byte while it is
    // non-zero.
    if (state != 0) {
      RemoteFeedItem.flowMarkers(arrayOfNulls<String>(3))
    }
  }
}

fun updateFlowCounter(value: Int) {
  flowCounter = value
}

fun currentFlowCounter(): Int = flowCounter

fun flowSeed(): Int {
  if (currentFlowCounter() == 0) {
    return 83
  }
  return 0
}

@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
  val result = arrayOfNulls<String>(12)
  var count = 0
  var data = ""
  var length = data.length
  var chunk = 6
  var index = -1
  var key = 83
  var lastBlock = false
  // Same chunked decoding as in CloningMessageDigest, filling twelve slots.
  while (true) {
    index++
    result[count++] = decodeChars(key, prepareChars(data.substring(index, index + chunk)))
    index += chunk
    if (index < length) {
      chunk = data[index].code
      continue
    }
    if (lastBlock) break
    data = ""
    length = data.length
    chunk = 4
    index = -1
    key = 108
    lastBlock = true
  }
  return result as Array<String>
}

private fun prepareChars(s: String): CharArray {
  val chars = s.toCharArray()
  // Single-character chunks get an extra XOR with 0x50.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x50).toChar()
  }
  return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
  for (j in chars.indices) {
    val mask = when (j % 7) {
      0 -> 84
      1 -> 8
      2 -> 86
      3 -> 14
      4 -> 65
      5 -> 62
      else -> 80
    }
    // Each character is XORed with the key combined with its position's mask.
    chars[j] = (chars[j].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
