/*
 * Builds one string table when the object first loads, then serves each named value as a lookup of
 * fixed indexes into it. Some values are joined from several entries. Each blob is cut into
 * segments: the first has the length given in its triple, and each later one is led by one char
 * whose code is its length. Every segment goes through decrypt with its blob's key, and the table
 * keeps the order the segments were read.
 */
package com.jetbrains.toolbox.accounts.oauth.space

object SpaceAccountConstants {
  // Strings are kept encrypted; each blob is a run of segments, every segment after the first prefixed by its length
  private val constantStrings: Array<String> = ArrayList<String>(10).apply {
    for ((blob, firstLength, keyHash) in listOf(Triple("", 12, 105), Triple("", 6, 24))) {
      var length = firstLength
      // Starts at -1 so the first increment lands on 0; later increments skip the length char.
      var index = -1
      while (true) {
        index++
        add(decrypt(keyHash, blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) break
        length = blob[index].code
      }
    }
  }.toTypedArray()

  val SPACE_AVATAR_URL: String
    get() = constantStrings[2]

  val SPACE_PROFILE_INFO_URL: String
    get() = constantStrings[6]

  val SPACE_OAUTH_REDIRECT_URI: String
    get() = sequenceOf(constantStrings[0], constantStrings[5], constantStrings[8], constantStrings[1]).joinToString(separator = "")

  val SPACE_OAUTH_SECRET: String
    get() = constantStrings[7]

  val SPACE_OAUTH_SCOPES: List<String>
    get() = sequenceOf(constantStrings[4], constantStrings[3]).toList()

  val SPACE_OAUTH_CLIENT_ID: String
    get() = constantStrings[9]

  private fun decrypt(keyHash: Int, strToDecrypt: String): String {
    var result = strToDecrypt.toCharArray()
    // A one-char segment is XORed with 21 once here and then again in the loop below.
    if (result.count() < 2) {
      result[0] = (result[0].code xor 21).toChar()
    }

    for (i in result.indices) {
      // The key is XORed with a mask chosen by position mod 7; e.g. keyHash 105 at position 0 uses
      // 105 xor 14 = 103.
      result[i] = (result[i].code xor (keyHash xor when (i % 7) {
        0 -> 14
        1 -> 34
        2 -> 90
        3 -> 53
        4 -> 97
        5 -> 11
        else -> 21
      })).toChar()
    }
    return String(result).intern()
  }

}
