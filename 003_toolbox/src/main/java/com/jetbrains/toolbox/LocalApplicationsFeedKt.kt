@file:JvmName("LocalApplicationsFeedKt")

package com.jetbrains.toolbox

private val FEED_STRINGS: Array<String> = unpackFeedStrings("", 6)

/** Name of the symlink that represents the latest installed app version. */
@JvmField
val LATEST_SYMLINK: String = FEED_STRINGS[0]

/** Name of the apps subdirectory. */
@JvmField
val APPLICATIONS_SUBDIRECTORY: String = FEED_STRINGS[1]

/** Reads the chunks of [packed], each after the first preceded by a char holding its length. */
private fun unpackFeedStrings(packed: String, firstLength: Int): Array<String> {
    val strings = ArrayList<String>(2)
    var index = 0
    var length = firstLength
    while (true) {
        strings += decodeFeedString(49, packed.substring(index, index + length))
        index += length
        if (index >= packed.length) break
        length = packed[index].code
        index++
    }
    return strings.toTypedArray()
}

/** Restores an encoded string by xor-ing each char with the key and a position-dependent value. */
private fun decodeFeedString(key: Int, encoded: String): String {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x60).toChar()
    }
    for (i in chars.indices) {
        val mix = when (i % 7) {
            0 -> 104
            1 -> 12
            2 -> 72
            3 -> 106
            4 -> 82
            5 -> 68
            else -> 96
        }
        chars[i] = (chars[i].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
}
