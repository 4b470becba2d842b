/*
 * Supplies the default for a viewport-size lookup that fails when used: invoking it throws
 * IllegalStateException with a message decoded once when the object initializes. The helpers use
 * key 14 and their own masks, independent of the same-named functions elsewhere in the package.
 */
package components

import androidx.compose.ui.unit.IntSize

internal object LocalViewportSizeDefault : () -> IntSize {
    private val message = decodeString(14, toKeyedChars(""))

    /**
     * error always throws, so no IntSize is ever returned.
     */
    override fun invoke(): IntSize = error(message)

    private fun toKeyedChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 7).toChar()
        }
        return chars
    }

    // Decodes a string stored in encoded form.
    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 5
                1 -> 117
                2 -> 72
                3 -> 18
                4 -> 122
                5 -> 83
                else -> 7
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
