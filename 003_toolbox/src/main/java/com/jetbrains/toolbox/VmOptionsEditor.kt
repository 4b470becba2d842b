/*
 * Holds VM option lines in a mutable list, loaded from a file, a string or a list, and lets
 * callers read, set and remove entries by prefix before writing them back. Every lookup trims each
 * stored line and matches on a leading prefix, so surrounding whitespace never affects a match.
 * Setters change the shared list in place, and save compares it with the file's current parsed
 * content, skipping the write when they are equal. Prefixes and log texts come from a string table
 * built once in the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Configuration opening and editing VM Options.
 */
class VmOptionsEditor private constructor(private val options: MutableList<String> = ArrayList()) {
    companion object {
        // String table decoded once from masked literals
        private val strings: Array<String> = Array(43) { "" }.also { table ->
            var count = 0
            // Each pass reads its data string as length-prefixed chunks: the first length comes
            // from the triple, and every later length is the code of the single char that follows
            // the previous chunk, which pos++ steps over.
            for ((data, firstLength, key) in listOf(Triple("", 12, 48), Triple("", 25, 117))) {
                var length = firstLength
                var pos = -1
                while (true) {
                    pos++
                    table[count++] = decodeString(key, unmaskChars(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].code
                }
            }
        }

        /**
         * Flips bit 0x20 of the first char only when the array has fewer than two chars; longer
         * arrays come back unchanged.
         */
        private fun unmaskChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask picked by index mod 7; for example, with key 48
         * the char at index 8 uses mask 27 (8 % 7 = 1), so it is XORed with 48 xor 27 = 43.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 4
                    1 -> 27
                    2 -> 75
                    3 -> 95
                    4 -> 52
                    5 -> 19
                    else -> 32
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        fun readVmOptions(file: File) : VmOptionsEditor {
            return VmOptionsEditor.fromString(file.readText(charset = OS.systemCharset))
        }

        /**
         * Blank lines are dropped, but kept lines are stored untrimmed, so their whitespace
         * survives into save.
         */
        fun fromString(content: String) : VmOptionsEditor {
            return VmOptionsEditor(
              content.lines()
                .filter { !it.isBlank() }
                .toMutableList()
            )
        }

        fun fromList(content: List<String>) : VmOptionsEditor {
            return VmOptionsEditor(content.toMutableList())
        }
      }

    /**
	 * Returns value of [xmx] in megabytes (must not be used to obtain the exact value of [xmx])
	 */
    val xmxInMegaBytes: Int?
        get() {
            val xmxValue = xmx ?: return null
            val regex = Regex(strings[3], RegexOption.IGNORE_CASE)
            val matches = regex.matchEntire(xmxValue)
            if (matches == null) {
                Logger.warn(strings[19] + xmxValue + strings[9] + regex.pattern + "")
                return null
            }
            // Group 2 selects the unit multiplier and group 1 holds the digits; an unrecognised
            // unit is treated as bytes.
            val rawAmount = matches.groups[2]!!.value
            val multiplier = when {
                rawAmount.equals("", ignoreCase = true) -> 1024L
                rawAmount.equals("", ignoreCase = true) -> 1024L * 1024L
                rawAmount.equals("", ignoreCase = true) -> 1024L * 1024L * 1024L
                else -> 1L
            }
            val amount = matches.groups[1]!!.value.toLong()
            // Integer division truncates: 512 with multiplier 1024*1024 gives 512, but 1536 with
            // multiplier 1024 gives 1, not 1.5.
            return (amount * multiplier / (1024L * 1024L)).toInt()
        }

    /**
     * Yields null when no line or more than one line carries the prefix.
     */
    val xmx: String?
        get() = getOptionsByPrefix(strings[36]).singleOrNull()?.trim()

    /**
     * Lines without '=' are skipped; the split is at the first '=', so the value may itself
     * contain '='.
     */
    val systemProperties: List<Pair<String, String>>
        get() = getOptionsByPrefix(strings[33]).filter { it.contains('=') }.map { it.substringBefore('=') to it.substringAfter('=') }

    fun getOptionsByPrefix(prefix: String): List<String> {
        return options
            .map { it.trim() }
            .filter { it.startsWith(prefix) }
            .map { it.substring(prefix.length) }
    }

    fun setXmx(value: String) {
        val trimmedValue = value.trim()

        if (trimmedValue.isEmpty()) {
            Logger.warn(strings[34])
            return
        }

        Logger.info(strings[29] + trimmedValue)
        val prefix = strings[36]
        // Only the first matching line is replaced, and any later duplicates stay; with no match,
        // the new line is inserted at the front.
        val index = options.indexOfFirst { it.trim().startsWith(prefix) }
        if (index != -1) {
            options[index] = prefix+trimmedValue
        }
        else {
            options.add(0, prefix+trimmedValue)
        }
    }

    fun setSystemProperty(name: String, value: String) {
        Logger.info(strings[41] + name + strings[4] + value + "")
        // Removing before appending keeps a single entry for the name and moves it to the end of
        // the list.
        removeOptionsByPrefix(strings[33] + name + "")
        options.add(strings[33] + name + "" + value)
    }

    fun removeSystemProperty(name: String) {
        Logger.info(strings[2] + name + "")
        removeOptionsByPrefix(strings[14] + name + "")
    }

    fun getSystemProperty(name: String) : String? {
        return getOptionsByPrefix(strings[33] + name + "").singleOrNull()?.trim()
    }

    fun addOption(option: String) {
        Logger.info(strings[12] + option)
        if (option.startsWith(strings[33]) && option.contains('=')) {
            // The name is the text before the first '=' with its first two characters removed.
            val prop = option.substringBefore('=').substring(2)
            setSystemProperty(prop, option.substringAfter('='))
        }
        else {
            // Removing equal lines first keeps the option unique and moves it to the end.
            options.removeIf { it.trim() == option.trim() }
            options.add(option)
        }
    }

    /**
     * Remove all options that match supplied string after trimming
     */
    fun removeOption(option: String): Boolean {
        val removed = options.removeIf { it.trim() == option.trim() }
        Logger.info(strings[6] + option + strings[0] + removed)
        return removed
    }

    /**
     * Remove all options that start with [prefix]
     */
    fun removeOptionsByPrefix(prefix: String) {
        options.removeIf { it.trim().startsWith(prefix) }
    }

    /**
     * Applies options from [other] to this
     */
    fun applyVmOptions(other: VmOptionsEditor) {
        // Xmx and system properties go through the setters first, so the loop below skips lines
        // carrying those prefixes, and blank lines, rather than adding them twice.
        other.xmx?.let { this.setXmx(it) }
        other.systemProperties.forEach { this.setSystemProperty(it.first, it.second) }
        other.options.forEach { option ->
            // skip empty lines
            if (option.isBlank())
                return@forEach
            if (option.startsWith(strings[33]))
                return@forEach
            if (option.startsWith(strings[31]))
                return@forEach
            if (option.trim().startsWith(""))
                return@forEach
            this.options.add(option)
        }
    }

    fun save(path: File) {
        // Any read or parse failure is treated as having no previous content, so the file is then
        // written.
        val prevContent = try {
            if (path.exists()) {
                readVmOptions(path)
            }
            else {
                null
            }
        } catch (e: Throwable) {
            null
        }

        // List equality compares untrimmed lines in order, so reordering or whitespace changes
        // still cause a write.
        if (prevContent != null && prevContent.options == this.options) {
            Logger.debug(strings[21] + path + strings[13])
            return
        }

        val prevContentString = prevContent?.toString() ?: strings[23]
        Logger.info(strings[40] + path + strings[35] + prevContentString + strings[16] + this + strings[11])
        path.writeText(this.toString(), charset = OS.systemCharset)
    }

    override fun toString(): String {
        // Every line, including the last, ends with a newline; an empty list gives an empty
        // string.
        return options.joinToString("") { "$it\n" }
    }
}
