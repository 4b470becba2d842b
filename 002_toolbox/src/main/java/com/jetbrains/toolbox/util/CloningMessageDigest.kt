/*
 * Provides a property delegate that creates one MessageDigest for the given algorithm name and
 * returns a clone of it on every read, so each reader gets its own digest state. If cloning
 * throws, it logs a message built from the algorithm name and entries of a string table, then
 * returns a fresh instance from getInstance. The table is decoded once when the companion object
 * loads.
 */
package com.jetbrains.toolbox.util

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

/**
 * Property delegate that keeps one [MessageDigest] instance and hands out clones of it,
 * falling back to `getInstance` when cloning fails.
 */
internal class CloningMessageDigest(private val type: String) {
  /**
   * Only ever cloned, never updated here, so every clone starts from the same empty state.
   */
  private val instance = MessageDigest.getInstance(type)

  /**
   * The Nothing? receiver type lets this delegate back only properties with no owning instance,
   * such as top-level ones.
   */
  operator fun getValue(nothing: Nothing?, property: KProperty<*>): MessageDigest = try {
    instance.clone() as MessageDigest
  } catch (e: Throwable) {
    Logger.info(strings[5] + type + strings[4] + e.message)
    MessageDigest.getInstance(type)
  }

  private companion object {
    // Encoded string table, decoded once when the class is loaded
    val strings: Array<String> = decodeStrings()

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
      val result = arrayOfNulls<String>(6)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 8
      var index = -1
      var key = 27
      var lastBlock = false
      // Each pass decodes one chunk; the character after a chunk gives the next chunk's length.
      // When a block runs out, the loop switches to a second block with its own start length and
      // key, and stops after that block.
      while (true) {
        index++
        result[count++] = decodeChars(key, prepareChars(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = data[index].code
          continue
        }
        if (lastBlock) break
        data = ""
        length = data.length
        chunk = 2
        index = -1
        key = 7
        lastBlock = true
      }
      return result as Array<String>
    }

    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Single-character chunks get an extra XOR with 0x29 before the positional mask.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x29).toChar()
      }
      return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
      for (j in chars.indices) {
        // The mask repeats every seven positions; for example, position 8 gives 8 % 7 = 1 and mask
        // 111.
        val mask = when (j % 7) {
          0 -> 109
          1 -> 111
          2 -> 5
          3 -> 71
          4 -> 69
          5 -> 52
          else -> 41
        }
        chars[j] = (chars[j].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
