/*
 * Supplies the default for a scroll-state lookup that fails when used: invoking it throws
 * IllegalStateException with a message decoded once when the object initializes. The helpers use
 * key 13 and their own masks, independent of the same-named functions elsewhere in the package.
 */
package components

import androidx.compose.foundation.ScrollState

internal object LocalViewportScrollStateDefault : () -> ScrollState {
    private val message = decodeString(13, toKeyedChars(""))

    /**
     * error always throws, so callers never get a ScrollState from this default.
     */
    override fun invoke(): ScrollState = error(message)

    private fun toKeyedChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5a).toChar()
        }
        return chars
    }

    // Decodes a string stored in encoded form.
    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 105
                1 -> 119
                2 -> 82
                3 -> 66
                4 -> 89
                5 -> 62
                else -> 90
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
