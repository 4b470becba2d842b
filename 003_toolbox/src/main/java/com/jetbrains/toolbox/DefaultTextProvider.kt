/*
 * Supplies a fixed string as a no-argument function: the text is computed once, when the object is
 * first initialized, and every call returns that same instance.
 */
package com.jetbrains.toolbox

object DefaultTextProvider : () -> String {
    private val defaultText = "".dollar(23)

    override fun invoke(): String {
        return defaultText
    }

    private fun String.dollar(key: Int): String {
        val charArray = this.toCharArray()
        if (charArray.size < 2) charArray[0] = (charArray[0].code.xor(0x65)).toChar()
        var index = 0
        while (index < charArray.size) {
            // Each character is XORed with the key combined with one of seven values picked by its
            // index modulo 7, so index 7 reuses the value of index 0.
            charArray[index] = (charArray[index].code.xor(key.xor(if (index % 7 == 0) 63 else if (index % 7 == 1) 82 else if (index % 7 == 2) 21 else if (index % 7 == 3) 12 else if (index % 7 == 4) 18 else if (index % 7 == 5) 46 else 101))).toChar()
            index++
        }
        // Interning makes equal results share one string instance.
        return String(charArray).intern()
    }
}
