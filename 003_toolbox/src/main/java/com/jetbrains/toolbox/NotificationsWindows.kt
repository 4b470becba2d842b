/*
 * Forwards info and error messages to the shared UI state as notifications, trimming each through
 * cutMessage first, and accepts progress and update-count calls without acting on them. The
 * companion fills a small string table once, at class load, and cutMessage reads its truncation
 * suffix from that table.
 */
package com.jetbrains.toolbox

public class NotificationsWindows(private val uiGlobalState: UIGlobalState) : Notifications {
	
	public override suspend fun showInfoMessage(message: String) {
		this.uiGlobalState.showNotification(cutMessage(message))
	}
	
	public override suspend fun showErrorMessage(message: String) {
		this.uiGlobalState.showNotification(cutMessage(message))
	}
	
	public override fun setProgress(progress: ProgressData) {
	}
	
	public override fun setUpdatesCount(count: Long) {
	}
	
	public companion object {
		private val strings: Array<String>
		
		// Decodes the string table from its chunked, xor-encoded form.
		init {
			val result = Array(3) { "" }
			var count = 0
			val data = ""
			val length = data.length
			var chunkLength = 3
			var offset = -1
			while (true) {
				offset++
				result[count++] = decode(53, decodeChars(data.substring(offset, offset + chunkLength)))
				offset += chunkLength
				if (offset >= length) {
					break
				}
				chunkLength = data[offset].code
			}
			strings = result
		}
		
		/**
		 * Messages over 255 characters become their first 252 characters plus the table's first
		 * entry; a 300-character message keeps 252 and loses the other 48.
		 */
		public fun cutMessage(message: String): String {
			return if (message.length > 255) {
				message.substring(0, 252) + strings[0]
			} else {
				message
			}
		}
		
		private fun decodeChars(value: String): CharArray {
			val chars = value.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x70).toChar()
			}
			return chars
		}
		
		/**
		 * Each char is xored with the key xored with a mask chosen by index mod 7, so the mask
		 * pattern repeats every seven chars.
		 */
		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 44
					1 -> 112
					2 -> 12
					3 -> 64
					4 -> 126
					5 -> 67
					else -> 112
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
	
}
