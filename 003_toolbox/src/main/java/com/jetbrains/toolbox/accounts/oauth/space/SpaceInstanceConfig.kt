package com.jetbrains.toolbox.accounts.oauth.space

class SpaceInstanceConfig(val instanceUrl: String = configStrings[0]) {
  companion object {
    // Strings are kept encrypted; the blob is a run of segments, every segment after the first prefixed by its length
    private val configStrings: Array<String> = ArrayList<String>(2).apply {
      val blob = ""
      var length = 22
      var index = -1
      while (true) {
        index++
        add(decrypt(31, blob.substring(index, index + length)))
        index += length
        if (index >= blob.length) break
        length = blob[index].code
      }
    }.toTypedArray()

    private fun decrypt(keyHash: Int, strToDecrypt: String): String {
      var result = strToDecrypt.toCharArray()
      if (result.count() < 2) {
        result[0] = (result[0].code xor 54).toChar()
      }

      for (i in result.indices) {
        result[i] = (result[i].code xor (keyHash xor when (i % 7) {
          0 -> 126
          1 -> 18
          2 -> 42
          3 -> 27
          4 -> 13
          5 -> 121
          else -> 54
        })).toChar()
      }
      return String(result).intern()
    }
  }
}

@JvmField
val SPACE_BASE_URL: String = decodeChars(13, prepareChars(""))

// Applies the single-character mask before the keyed XOR pass
private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3f).toChar()
    }
    return chars
}

// XORs each character with the key and a mask picked by its position
private fun decodeChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 87
            1 -> 102
            2 -> 64
            3 -> 49
            4 -> 119
            5 -> 80
            else -> 63
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
