/*
 * Holds the per-login OAuth values: a random state and a code verifier with its SHA-256 challenge.
 * Both are mutable and read later by the client, so rerunning newState or newCodeChallenge
 * replaces the values the client will send.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.util.sha256
import org.tinylog.kotlin.Logger
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class SecurityCodeProvider(
	var codeVerifier: String = "",
	var state: String = ""
) {

	fun newState() {
		Logger.debug(decodedStrings[4])
		state = generateState()
	}

	/**
	 * Stores a new verifier, then returns base64url of its SHA-256 digest with padding stripped;
	 * the 32-byte digest encodes to 44 chars ending in one '=', leaving 43.
	 */
	fun newCodeChallenge(): String {
		codeVerifier = generateCodeVerifier()
		val bytes = codeVerifier.toByteArray()
		val shasum = Base64.getUrlEncoder().encodeToString(sha256(bytes)).trimEnd('=')
		return shasum
	}

	/**
	 * A random UUID string of 36 characters.
	 */
	private fun generateState(): String = UUID.randomUUID().toString()

	/**
	 * 64 random bytes encode to an 86-character unpadded base64url string.
	 */
	private fun generateCodeVerifier(): String {
		val bytes = ByteArray(64)
		SecureRandom().nextBytes(bytes)
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
	}

	companion object {

		// Unpacks the encrypted string table: two packed strings, each a run of length-prefixed entries
		private val decodedStrings: Array<String> = run {
			val strings = arrayOfNulls<String>(10)
			var count = 0
			var packed = ""
			var packedLength = "".length
			var entryLength = 7
			var offset = -1
			var key = 74
			var lastPart = false
			while (true) {
				offset++
				strings[count++] = decryptString(key, prepareChars(packed.substring(offset, offset + entryLength)))
				offset += entryLength
				if (offset < packedLength) {
					entryLength = packed[offset].code
					continue
				}
				if (lastPart) break
				packed = ""
				packedLength = "".length
				entryLength = 50
				offset = -1
				key = 67
				lastPart = true
			}
			@Suppress("UNCHECKED_CAST")
			strings as Array<String>
		}

		private fun prepareChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x77).toChar()
			}
			return chars
		}

		/**
		 * XOR is its own inverse, so applying the same key and masks again restores the input.
		 */
		private fun decryptString(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 20
					1 -> 109
					2 -> 59
					3 -> 79
					4 -> 27
					5 -> 35
					else -> 119
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
