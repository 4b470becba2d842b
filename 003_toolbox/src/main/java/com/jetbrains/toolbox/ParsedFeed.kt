/*
 * Builds nine strings at load time by XOR-transforming length-prefixed chunks of two sources, and
 * ParsedFeed's toString uses three of them as labels around the URL, last-modified value and
 * items.
 */
package com.jetbrains.toolbox

private val decodedStrings: Array<String> = run {
  fun toCharBuffer(s: String): CharArray {
    val charArray: CharArray = s.toCharArray()
    if (charArray.size < 2) {
      val c0 = charArray[0]
      val c1 = (c0.code xor 13).toChar()
      charArray[0] = c1
    }
    return charArray
  }

  fun decodeString(i: Int, cc: CharArray): String {
    val lim = cc.size
    val hash: Int = i
    var hs = 0

    while (lim > hs) {
      val ptr = hs
      // The mask is the key XOR a constant picked by position mod 7, so it repeats every seven
      // characters; with key 22, position 0 uses 22 xor 59.
      cc[ptr] = (cc[ptr].code xor (hash xor when (ptr % 7) {
        0 -> 59
        1 -> 30
        2 -> 18
        3 -> 54
        4 -> 21
        5 -> 93
        else -> 13
      })).toChar()

      ++hs
    }

    return (String(cc) as java.lang.String).intern()
  }

  val result = Array(9) { "" }
  var index = 0
  var source = ""
  var length = source.length
  var chunkLength = 3
  var offset = -1
  var key = 22
  var secondPart = false

  // Each chunk is prefixed by its length; the first source is decoded with key 22, the second with key 7.
  while (true) {
    ++offset
    val chunk = source.substring(offset, offset + chunkLength)
    result[index++] = decodeString(key, toCharBuffer(chunk))
    offset += chunkLength
    if (offset < length) {
      // The character after each chunk gives the next chunk's length by its code, and the
      // increment at the loop top skips past it.
      chunkLength = source[offset].code
      continue
    }
    if (secondPart) {
      break
    }
    // Offset restarts at -1 so that the next increment lands on index 0.
    source = ""
    length = source.length
    chunkLength = 0x0d
    offset = -1
    key = 7
    secondPart = true
  }

  result
}

data class ParsedFeed(
  val url: String,
  val last_modified: String,
  val items: ParsedApplicationFeedJSON,
) {
  override fun toString(): String {
    return "${decodedStrings[8]}$url${decodedStrings[5]}$last_modified${decodedStrings[2]}$items${""}"
  }
}
