/*
 * Shows a Win32 tray notification for a TrayIcon, passing the icon's native pointer, one entry
 * from a string table and the caller's text as JNA wide strings. The companion builds that table
 * once by cutting a data string into length-prefixed chunks and XOR-masking each one with a key
 * and a seven-step position mask.
 */
package unnamed

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.WString

internal class TrayIconNotifier(private val icon: TrayIcon) {
    suspend fun showNotification(text: String) {
        NativeInteropWin32.showNotification(icon.trayIconPtr, WString(encodedStrings[1]), WString(text))
    }

    companion object {
        /**
         * Built once, when the companion is first used; showNotification reads only index 1.
         */
        private val encodedStrings = decodeStrings()

        // Decodes the obfuscated string table: length-prefixed chunks, each XOR-decoded.
        private fun decodeStrings(): Array<String> {
            val result = Array(2) { "" }
            var index = 0
            val data = ""
            val length = data.length
            // Seeds the first chunk's length; each later length is the character right after the
            // previous chunk.
            var chunkLength = '/'.code
            var offset = -1
            while (true) {
                // Steps over the length character, and starting at -1 makes the first chunk begin
                // at index 0.
                offset++
                result[index++] = decode(123, toMaskedChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = data[offset].code
            }
            return result
        }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only chunks of a single character get this extra mask before decode.
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // Combined with the key, the mask repeats every seven positions, so position 8
                // uses the same mask as position 1.
                val mask = when (position % 7) {
                    0 -> 6
                    1 -> 14
                    2 -> 47
                    3 -> 82
                    4 -> 34
                    5 -> 81
                    else -> 94
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            // Interned so that equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
