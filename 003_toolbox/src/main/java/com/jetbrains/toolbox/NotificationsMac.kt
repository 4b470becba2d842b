/*
 * Shows macOS notifications by creating, filling and posting an Objective-C notification object
 * through the Foundation bridge. Info and error messages take the same path and look alike. Update
 * counts and progress are ignored on this platform. Class names, selectors and values come from a
 * twelve-slot string table built when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.Foundation

class NotificationsMac : Notifications {
    override suspend fun showInfoMessage(message: String) {
        showNotification(message)
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(message)
    }

    override fun setUpdatesCount(count: Long) {
    }

    override fun setProgress(progress: ProgressData) {
    }


    private fun showNotification(text: String) {
        val notification = Foundation.invoke(Foundation.getClass(strings[0]), strings[4])
        // On kernel versions below the threshold from the table, one extra property is set before
        // the text.
        val actualOS: Version = OS.getKernelVersion()
        if (actualOS < Version(strings[7])) {
            Foundation.invoke(notification, strings[5], Foundation.nsString(strings[2]))
        }
        Foundation.invoke(notification, strings[8], Foundation.nsString(text.replace("", strings[9])))
        // The center is fetched only after the notification is set up. The final call on the
        // notification runs after the center has received it.
        val notificationCenter = Foundation.invoke(Foundation.getClass(strings[10]), strings[6])
        Foundation.invoke(notificationCenter, strings[3], notification)
        Foundation.invoke(notification, strings[1])
    }

    companion object {
        // String table is kept obfuscated and decoded once when the class is loaded
        private val strings = decodeStrings()

        /**
         * Fills twelve slots from two segments with keys 124 and 7. The second segment continues
         * at the index the first one returns.
         */
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(12)
            var index = 0
            index = decodeSegment("", 18, 124, strings, index)
            decodeSegment("", 24, 7, strings, index)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        /**
         * Reads length-prefixed chunks, the first of which is firstLength chars long, and returns
         * the next free slot.
         */
        private fun decodeSegment(encoded: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                target[index++] = decode(key, mask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) {
                    return index
                }
                // each following chunk is prefixed with its length
                chunkLength = encoded[offset].code
            }
        }

        /**
         * A chunk shorter than two chars has its first char XORed with 6.
         */
        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        /**
         * With key 124 at position 2, the salt is 10, so the char is XORed with 118.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 99
                    1 -> 100
                    2 -> 10
                    3 -> 20
                    4 -> 22
                    5 -> 65
                    else -> 6
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
