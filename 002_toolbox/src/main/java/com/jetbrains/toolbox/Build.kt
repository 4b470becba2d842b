/*
 * Builds application names, version strings and a user agent once, when the object is first used.
 * The init block unpacks a table of twenty strings, then reads a properties resource whose path
 * and keys come from that table. Entries fill the name fields directly, stand in for missing
 * properties, and act as prefixes and separators in the combined strings.
 */
package com.jetbrains.toolbox

import java.util.Properties

object Build {
  val isSNAPSHOT: Boolean
  val version : String
  val BuildDate : String
  val BuildYear: String

  @JvmField
  val ApplicationCode: String

  @JvmField
  val ApplicationName: String

  @JvmField
  val CompanyName: String

  @JvmField
  val CompanyBusinessName: String

  @JvmField
  val ApplicationFullName: String

  @JvmField
  val ApplicationDescription: String

  val applicationFullNameVersion : String

  val applicationFullNameVersionBuildDate: String

  val userAgent : String

  @JvmName("getVersionFun") fun getVersion() = version

  private fun prepareChars(s: String) : CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 118).toChar()
    }
    return chars
  }

  /**
   * Each character is XORed with the key combined with one of seven constants picked by its index
   * modulo 7, so indices 0 and 7 share a constant; the array is overwritten in place and the
   * result interned.
   */
  private fun unscrambleString(i : Int, s : CharArray) : String {
    val size = s.size
    for (l in 0 until size) {
      val ch = s[l]
      s[l] = (ch.code xor (i xor (when(l % 7) { 0 -> 95 1 -> 25 2 -> 76 3 -> 88 4 -> 55 5 -> 112 else -> 118 }))).toChar()
    }
    return java.lang.String(s).intern()
  }

  init {
    // Decodes the string table in two passes, each with its own key
    val strings = arrayOfNulls<String>(20)
    var index = 0

    var message = ""
    var length = message.length
    var chunkLength = 7
    var position = -1
    // Each chunk's length is the character code just before it; when the first text runs out, the
    // second text is set up with a fixed first length, and the inner loop continues there with the
    // other key.
    decode@ while (true) {
      var key = 102
      position++
      var chunk = message.substring(position, position + chunkLength)
      var secondPass = false
      while (true) {
        strings[index++] = unscrambleString(key, prepareChars(chunk))
        position += chunkLength
        if (secondPass) {
          if (position < length) {
            chunkLength = message[position].code
          } else {
            break@decode
          }
        } else {
          if (position < length) {
            chunkLength = message[position].code
            continue@decode
          }
          message = ""
          length = message.length
          chunkLength = 62
          position = -1
        }
        key = 25
        position++
        chunk = message.substring(position, position + chunkLength)
        secondPass = true
      }
    }

    @Suppress("UNCHECKED_CAST")
    val chars = strings as Array<String>

    ApplicationCode = chars[6]
    ApplicationName = chars[0]
    CompanyName = chars[7]
    CompanyBusinessName = chars[13]
    ApplicationFullName = chars[17]
    ApplicationDescription = chars[18]
    val properties = Properties()
    this::class.java.getResourceAsStream(chars[15]).use {
      properties.load(it)
    }
    val snapshot = properties.getProperty(chars[12])
    // parseBoolean yields false for a missing property or any value other than "true", ignoring
    // case.
    isSNAPSHOT = java.lang.Boolean.parseBoolean(snapshot)
    // Missing version, date or year properties fall back to fixed table entries.
    version = properties.getProperty(chars[1]) ?: chars[5]
    BuildDate = properties.getProperty(chars[16]) ?: chars[8]
    BuildYear = properties.getProperty(chars[19]) ?: chars[9]
    applicationFullNameVersion = chars[3] + version
    applicationFullNameVersionBuildDate = chars[11] + version + chars[14] + BuildDate + ""
    userAgent = chars[10] + version + chars[4] + System.getProperty(chars[2]) + ""
  }
}
