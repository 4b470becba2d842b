/*
 * Picks a notification implementation by operating system, testing Linux, Windows and Mac in that
 * order and falling back to logging when none match. The companion also builds a private two-slot
 * string table once at load, and defaultTitle reads from it.
 */
package com.jetbrains.toolbox

interface Notifications {
    suspend fun showInfoMessage(message: String)
    suspend fun showErrorMessage(message: String)
    fun setUpdatesCount(count: Long)
    fun setProgress(progress: ProgressData)
    companion object {
        // Only the Windows variant receives the UI state.
        fun create(uiGlobalState: UIGlobalState): Notifications = when {
            OS.isLinux() -> NotificationsLinux()
            OS.isWindows() -> NotificationsWindows(uiGlobalState)
            OS.isMac() -> NotificationsMac()
            else -> LoggingNotifications()
        }
        val defaultTitle: String
            get() = strings[0]

        // String table is kept obfuscated and decoded once when the companion is loaded
        private val strings = decodeStrings()

        // Chunks sit back to back. The first is 17 chars long, and each later chunk follows a
        // single char whose code gives its length. Offset starts at -1 so the increment lands on 0
        // and later skips each length char: the first chunk is 0..16, the length char is at 17,
        // and the next chunk starts at 18.
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = 17
            var offset = -1
            while (true) {
                offset++
                strings[index++] = decode(44, mask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                // each following chunk is prefixed with its length
                chunkLength = encoded[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        // Only a chunk shorter than two chars has its first char XORed with 0x16.
        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        // Each char is XORed with key xor a salt chosen by position % 7. With key 44 at position
        // 8, the salt is 92, so the char is XORed with 112.
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 43
                    1 -> 92
                    2 -> 23
                    3 -> 4
                    4 -> 54
                    5 -> 49
                    else -> 22
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
