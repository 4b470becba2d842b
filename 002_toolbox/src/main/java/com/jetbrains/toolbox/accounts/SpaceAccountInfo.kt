/*
 * Represents a serializable account record for a user of an instance, with the username as its id
 * and the first and last names joined as its full name. The domain getter and the text form take
 * their literal pieces from a string table in the companion object. That table is built once, when
 * the companion is initialized, so it is ready before any instance method reads it. Equality and
 * hashing are written out over all eight constructor fields, so they agree with each other.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is the class discriminator used in polymorphic serialization. Fields with
 * defaults, userpicUrl and tokenExpired, may be absent from the input.
 */
@Serializable
@SerialName("space-account")
data class SpaceAccountInfo(
    val firstName: String,
    val lastName: String,
    val username: String,
    val userpicUrl: String? = null,
    val instanceUrl: String,

    override val tokenExpired: Boolean = false,
    override val lastRefreshedAt: Long?,
    override val refreshExpiresIn: Long?,

    ) : UserInfo() {
    /**
     * Two records with the same username share an id even when their other fields differ.
     */
    override val id: String get() = username

    /**
     * For example, "Ada" and "Lovelace" give "Ada Lovelace". An empty lastName leaves a trailing
     * space.
     */
    override val fullName: String get() = "$firstName $lastName"

    fun domainName(): String {
        // Keeps the text after the first occurrence of table entry 14. If that entry does not
        // occur, substringAfter returns the whole URL.
        return instanceUrl.substringAfter(decodedStrings[14]).substringBeforeLast("")
    }

    companion object {
        // Encrypted string table: two length-prefixed blocks, each decoded with its own key.
        private val decodedStrings: Array<String> = run {
            // The table has twenty slots, and the cast at the end assumes every slot gets filled.
            val decodedStrings = arrayOfNulls<String>(20)
            var i = 0

            var source = ""
            var length = source.length
            var chunkLength = 11
            var key = 69
            // Starting at -1 makes the first increment land on index 0. Each later increment skips
            // the length character in front of the next chunk.
            var index = -1

            while (true) {
                index++
                decodedStrings[i++] = decodeString(key, prepareChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    // The character after a chunk holds the next chunk's length as its code.
                    chunkLength = source[index].code
                    continue
                }
                // Key 92 marks the second block, so reaching the end of that block stops the loop.
                if (key == 92) {
                    break
                }
                // Switches to the second block, with its own key and a first chunk length of 10.
                source = ""
                length = source.length
                chunkLength = 10
                key = 92
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            decodedStrings as Array<String>
        }

        private fun prepareChars(source: String): CharArray {
            val chars = source.toCharArray()
            // Single-character chunks get an extra xor before the position-based pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions and is combined with the block key.
                val mask = when (i % 7) {
                    0 -> 69
                    1 -> 107
                    2 -> 127
                    3 -> 17
                    4 -> 103
                    5 -> 124
                    else -> 14
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        // Alternates table entries with field values. Null fields render as "null" through the
        // string template.
        return decodedStrings[8] + "$firstName" + decodedStrings[0] + "$lastName" + decodedStrings[16] + "$username" + decodedStrings[9] + "$userpicUrl" + decodedStrings[10] + "$instanceUrl" + decodedStrings[13] + "$tokenExpired" + decodedStrings[19] + "$lastRefreshedAt" + decodedStrings[3] + "$refreshExpiresIn" + ""
    }

    override fun hashCode(): Int {
        // Nulls contribute 0 and the boolean contributes 1 or 0, each step multiplying the running
        // result by 31.
        var result = firstName.hashCode()
        result = 31 * result + lastName.hashCode()
        result = 31 * result + username.hashCode()
        result = 31 * result + (userpicUrl?.hashCode() ?: 0)
        result = 31 * result + instanceUrl.hashCode()
        result = 31 * result + (if (tokenExpired) 1 else 0)
        result = 31 * result + (lastRefreshedAt?.hashCode() ?: 0)
        result = 31 * result + (refreshExpiresIn?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Compares the fields in declaration order and returns false at the first mismatch.
        if (this === other) return true
        if (other !is SpaceAccountInfo)
            return false
        if (this.firstName != other.firstName)
            return false
        if (this.lastName != other.lastName)
            return false
        if (this.username != other.username)
            return false
        if (this.userpicUrl != other.userpicUrl)
            return false
        if (this.instanceUrl != other.instanceUrl)
            return false
        if (this.tokenExpired != other.tokenExpired)
            return false
        if (this.lastRefreshedAt != other.lastRefreshedAt)
            return false
        if (this.refreshExpiresIn != other.refreshExpiresIn)
            return false
        return true
    }
}
