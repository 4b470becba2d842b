/*
 * Represents an account as an `Account` whose `id` is read live from `userInfo`. Its companion
 * keeps one process-wide boolean flag with get, set and negated accessors. The companion also
 * holds a string table built in the same chunked, length-prefixed way as the other classes here,
 * with its own key and masks.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountInfo

class ToolboxEnterpriseAccount(
  override val provider: AccountProvider<Account>,
  override val active: Boolean,
  override val userInfo: ToolboxEnterpriseAccountInfo,
) : Account {
  override val id: String get() = userInfo.id

  companion object {
    /**
     * This initializer runs before the `init` block below, so the `setFlag(true)` there overrides
     * it. If the declaration were moved below `init`, the flag would be reset to false.
     */
    private var flagValue = false
    private val strings: Array<String>

    init {
      // The flag is set before the table is built, so it is already true even if building the
      // table fails.
      setFlag(true)
      strings = scrambleStrings().toTypedArray()
    }

    // Decodes the encrypted string table; each entry after the first is prefixed by a char holding its length
    private fun scrambleStrings(): MutableList<String> {
      val data = ""
      val output = mutableListOf<String>()
      var length = 8
      var index = 0
      while (true) {
        output.add(decodeString(15, stringToChars(data.substring(index, index + length))))
        index += length
        if (index >= data.length) {
          break
        }
        length = data[index].code
        index++
      }
      return output
    }

    private fun stringToChars(s: String): CharArray {
      val chars = s.toCharArray()
      // Single-char chunks get an extra XOR with 0x58.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x58).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // For example, with key 15 at index 2, the mask is 16, so each such char is XORed with 15
        // xor 16 = 31.
        val mask = when (index % 7) {
          0 -> 109
          1 -> 94
          2 -> 16
          3 -> 90
          4 -> 38
          5 -> 71
          else -> 88
        }

        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }

      return String(chars).intern()
    }

    @JvmStatic
    fun setFlag(value: Boolean) {
      flagValue = value
    }

    @JvmStatic
    fun getFlag(): Boolean {
      return flagValue
    }

    @JvmStatic
    fun isFlagCleared(): Boolean {
      // This goes through `getFlag`, so it always returns the exact negation of the current value.
      return !getFlag()
    }

  }

}
