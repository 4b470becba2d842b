/*
 * Stores and reads string values in nodes of the user preferences tree, and every call reaches the
 * tree through node, which starts from a fixed child of the user root. The static init unpacks a
 * 17-entry string table that supplies that child's name, the key segment and the path root.
 * putEncrypted and getDecrypted XOR the UTF-8 bytes of a value with a repeating key taken from
 * xorKeyBlock and keep the result as Base64 under joinedPath, which is built from
 * PreferencesPath.block.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.Locale
import java.util.StringTokenizer
import java.util.prefs.Preferences

/**
 * Stores values in the user preferences tree, optionally masked with a XOR key and Base64-encoded.
 */
object SecurePreferences {

    private val strings: Array<String>

    init {
        val decoded = arrayOfNulls<String>(17)
        // The first batch fills the table from index 0, and the returned next free index makes the
        // second batch continue right after it without overlap.
        val next = unpack("", 5, 119, decoded, 0)
        unpack("", 4, 75, decoded, next)
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    val keySegment: String = buildString {
        append(strings[12])
        append(strings[10])
        append("")
        append(strings[7])
    }

    val pathRoot: String = buildString {
        append(strings[6])
        append(strings[16])
    }

    /**
     * This is recomputed on every access, so each use encodes the key segment to UTF-8 bytes
     * again.
     */
    private val keyBytes: Sequence<Byte>
        get() = xorKeyBlock().flatMap { it.toByteArray(Charsets.UTF_8).asSequence() }

    private val joinedPath: String
        get() = sequence(PreferencesPath.block)
            .flatMap { it.asSequence() }
            .joinToString("")

    private fun node(path: String): Preferences {
        var preferences = Preferences.userRoot().node(strings[9])
        val managers = ApplicationHandler.managers()
        val tokens = StringTokenizer(path, "")
        while (tokens.hasMoreTokens()) {
            // Each segment is lowercased with the default locale, so paths that differ only in
            // case reach the same node.
            preferences = preferences.node(tokens.nextToken().lowercase(Locale.getDefault()))
            // only the first segment is used while managers are available
            if (managers != null) {
                break
            }
        }
        return preferences
    }

    fun put(path: String, key: String?, value: String?) {
        // Any exception from writing or flushing is swallowed, so the caller gets no signal when a
        // value is not stored.
        try {
            val preferences = node(path)
            preferences.put(key, value)
            preferences.flush()
        } catch (_: Exception) {
        }
    }

    operator fun get(path: String, key: String?): String? {
        return node(path).get(key, null)
    }

    fun remove(path: String, key: String?) {
        val node = node(path)
        node.remove(key)
        node.flush()
    }

    fun remove(key: String?) {
        val path = joinedPath
        remove(path, key)
    }

    fun putEncrypted(key: String?, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        for (i in bytes.indices) {
            // The key repeats cyclically, so with a 4-byte key the value's byte 5 uses key byte 5
            // % 4 = 1.
            val segment = keyBytes.elementAt(i % keyBytes.count())
            bytes[i] = (bytes[i].toInt() xor segment.toInt()).toByte()
        }

        val encoded = Base64.getEncoder().encode(bytes)
        val base64 = String(encoded, Charsets.UTF_8)
        put(joinedPath, key, base64)
    }

    fun getDecrypted(key: String?): String {
        // A key with no stored value yields an empty string rather than null.
        val encoded = get(joinedPath, key) ?: return ""
        val decoded: ByteArray = Base64.getDecoder().decode(encoded)
        for (i in decoded.indices) {
            val segment = keyBytes.elementAt(i % keyBytes.count())
            // XOR is its own inverse, so applying the same cyclic key undoes the masking done by
            // putEncrypted.
            decoded[i] = (decoded[i].toInt() xor segment.toInt()).toByte()
        }
        return String(decoded, Charsets.UTF_8)
    }

    /**
     * Splits [packed] into chunks, the first [firstLength] chars long and each further one prefixed
     * by its length char, decodes them with [seed] and stores them from [start] on.
     * Returns the next free index.
     */
    private fun unpack(packed: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
        var next = start
        var length = firstLength
        var index = 0
        while (true) {
            into[next++] = decodeString(seed, toXorChars(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) {
                return next
            }
            // The length char is read here and skipped before the next chunk is cut, so it never
            // appears in a decoded string.
            length = packed[index].code
            index++
        }
    }

    private fun toXorChars(s: String): CharArray {
        val charArr = s.toCharArray()
        if (charArr.size < 2) {
            val _xc = (charArr[0].code xor 0x3e).toChar()
            charArr[0] = _xc
        }
        return charArr
    }

    private fun decodeString(seed: Int, charArr: CharArray): String {
        for (i in charArr.indices) {
            // Index 9 gives 9 % 7 = 2, so that char is XORed with seed xor 58.
            val mask = seed xor when (i % 7) {
                0 -> 115
                1 -> 62
                2 -> 58
                3 -> 29
                4 -> 50
                5 -> 17
                else -> 62
            }
            charArr[i] = (charArr[i].code xor mask).toChar()
        }
        return String(charArr).intern()
    }
}

/** The key that masks the values stored by [SecurePreferences.putEncrypted]: its key segment. */
internal fun xorKeyBlock(): Sequence<String> = sequenceOf(SecurePreferences.keySegment)
