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
