/*
 * Provides OAuth settings (config, fallback and base URLs, client ID, redirect URI, asset path and
 * scopes) as computed getters over a private string table that is built once when the object is
 * initialised. The getters have no backing fields, so they read the table only when called, after
 * it exists. The redirect URI joins four entries into one string, and the scopes are a four-item
 * list. The table is filled by decodeSegment, which walks length-prefixed runs, and decodeEntry,
 * which XORs each character with the key and a mask that cycles by position.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

/**
 * JetBrains Account OAuth configuration
 */
object JBAConstants {
  val JBA_CONFIG_URL: String get() = STRINGS[10]
  val JBA_OAUTH_FALLBACK_URL: String get() = STRINGS[3]
  val JBA_BASE_URL: String get() = STRINGS[12]

  val JBA_OAUTH_CLIENT_ID: String get() = STRINGS[8]

  val JBA_OAUTH_REDIRECT_URI: String
    get() = sequenceOf(
      STRINGS[5],
      STRINGS[0],
      STRINGS[4],
      STRINGS[7],
    ).joinToString(separator = "")

  val JBA_OAUTH_MANUAL_REDIRECT_URI: String get() = STRINGS[11]
  val JBA_ASSETS_URL_PATH: String get() = STRINGS[2]

  val JBA_OAUTH_SCOPES: List<String>
    get() = sequenceOf(
      STRINGS[1],
      STRINGS[9],
      STRINGS[13],
      STRINGS[6],
    ).toList()

  // Encoded string table, decoded once when the object is initialised
  private val STRINGS: Array<String> = decodeStrings()

  private fun decodeStrings(): Array<String> {
    val table = arrayOfNulls<String>(14)
    // The inner call fills slots from 0 and returns the next free slot, and the outer call starts
    // there. Swapping the order would overwrite entries.
    decodeSegment("", 0x1d, 60, table, decodeSegment("", 7, 30, table, 0))
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

  /**
   * Decodes a run of length-prefixed entries from [encoded] into [table], starting at [start].
   * Returns the next free slot.
   */
  private fun decodeSegment(encoded: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    var slot = start
    var length = firstLength
    // Starting at -1 makes the first pos++ land on 0. Later, pos++ steps past the length
    // character. For example, with firstLength 7, the entry is chars 0..6, the next length is read
    // at 7, and the next entry starts at 8.
    var pos = -1
    do {
      pos++
      table[slot++] = decodeEntry(key, encoded.substring(pos, pos + length))
      pos += length
      if (pos < encoded.length) {
        length = encoded[pos].code
      }
    } while (pos < encoded.length)
    return slot
  }

  private fun decodeEntry(key: Int, entry: String): String {
    val chars = entry.toCharArray()
    if (chars.size < 2) {
      // Single-character entries get an extra XOR before the per-position loop.
      chars[0] = (chars[0].code xor 0x24).toChar()
    }
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 60
        1 -> 40
        2 -> 85
        3 -> 46
        4 -> 4
        5 -> 126
        else -> 36
      }
      // XOR undoes itself, so the same key and mask both encode and decode. With key 60 at i=0,
      // the mask is 60 and key xor mask is 0, so that character is left unchanged.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
