/*
 * Decides whether a remote feed item passes a filter: its quality order must not exceed `order`,
 * and its build must appear in `builds`. A blank entry in `builds` matches every build. The class
 * is serializable. Its `toString` draws two labels from a string table in the companion object,
 * which is built once when the class initializes.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

import kotlinx.serialization.Serializable

@Serializable
data class ToolFilter(
    val order: Int,
    val builds: List<String>
) {
    /**
     * Both conditions must hold, and both are always evaluated; neither check depends on the
     * other.
     */
    fun isAccepted(item: RemoteFeedItem): Boolean {
        // The comparison is inclusive, so an item whose quality order equals `order` is accepted,
        // and any lower value is too.
        val qualityIsOk = item.qualityOrder() <= order
        val isCorrectBuild = builds.contains("") || builds.contains(item.build)

        return qualityIsOk && isCorrectBuild
    }

    override fun toString(): String {
        // Indices 4 and 1 refer to positions in the table, so they depend on how many entries each
        // `decodeBlock` call appends and in what order.
        return "${strings[4]}${order}${strings[1]}$builds"
    }
    companion object {
        private val strings: Array<String> = scrambleStrings().toTypedArray()

        // Decodes the encrypted string table, block by block
        private fun scrambleStrings(): MutableList<String> {
            val output = mutableListOf<String>()
            // Blocks append to the same list in sequence, so reordering these calls shifts every
            // later index.
            decodeBlock("", 6, 107, output)
            decodeBlock("", 4, 13, output)
            return output
        }

        // Each entry after the first is prefixed by a char holding its length
        private fun decodeBlock(data: String, firstLength: Int, key: Int, output: MutableList<String>) {
            // The first chunk's length comes from the caller; each later length is the char code
            // that precedes its chunk. For example, with `firstLength` 6, chars 0–5 form the first
            // entry, and the code of char 6 gives the length of the next chunk, which starts at
            // index 7.
            var length = firstLength
            var index = 0
            while (true) {
                output.add(decodeString(key, scrambleStringInternal(data.substring(index, index + length))))
                index += length
                if (index >= data.length) {
                    break
                }
                length = data[index].code
                index++
            }
        }

        private fun scrambleStringInternal(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only chunks shorter than two chars get this extra XOR with 0x26 before the
                // positional pass; longer chunks are returned unchanged.
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven positions. For example, with key 107 at index 8 (8 %
                // 7 = 1), the mask is 44, so the char is XORed with 107 xor 44 = 71.
                val mask = when (index % 7) {
                    0 -> 65
                    1 -> 44
                    2 -> 121
                    3 -> 47
                    4 -> 23
                    5 -> 12
                    else -> 38
                }

                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }
}
