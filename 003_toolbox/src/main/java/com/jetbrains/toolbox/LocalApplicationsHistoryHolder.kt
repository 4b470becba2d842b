/*
 * Builds the HISTORY constant with an XOR pass at load time and declares lookup and removal of
 * per-channel installation histories.
 */
package com.jetbrains.toolbox

@JvmField
val HISTORY: String = decode(109, prepare(""))

private fun prepare(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x31).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 68
            1 -> 64
            2 -> 61
            3 -> 48
            4 -> 117
            5 -> 126
            else -> 49
        }
        // Each character is XORed with key xor a mask that repeats every seven positions; with key
        // 109 at position 0 that is 109 xor 68 = 41.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

/** The installation history of each channel. */
interface LocalApplicationsHistoryHolder {
    fun getHistory(channel: LocalChannel): LocalApplicationsHistory

    /** Forgets the history of [channel] (when its tool is removed). */
    fun deleteEntry(channel: LocalChannel)
}
