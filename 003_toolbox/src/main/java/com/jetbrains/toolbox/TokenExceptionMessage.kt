/*
 * Builds an error message as a no-argument function: each call joins a prefix, computed once for
 * the class, with the wrapped throwable's current message.
 */
package com.jetbrains.toolbox

class TokenExceptionMessage(private val tokenException: Throwable) : () -> String {

    companion object {
        /**
         * Initialized once with the companion object and shared by every instance.
         */
        private val messagePrefix = "".dollar(82)

        private fun String.dollar(key: Int): String {
            val charArray = this.toCharArray()
            if (charArray.size < 2) charArray[0] = (charArray[0].code.xor(0x7d)).toChar()
            var index = 0
            while (index < charArray.size) {
                // Each character is XORed with the key combined with a value picked by its index
                // modulo 7.
                charArray[index] = (charArray[index].code.xor(key.xor(if (index % 7 == 0) 87 else if (index % 7 == 1) 56 else if (index % 7 == 2) 117 else if (index % 7 == 3) 16 else if (index % 7 == 4) 76 else if (index % 7 == 5) 123 else 125))).toChar()
                index++
            }
            return String(charArray).intern()
        }
    }


    override fun invoke(): String {
        // If the throwable has no message, Kotlin string concatenation appends the text "null"
        // after the prefix.
        return messagePrefix + tokenException.message
    }
}
