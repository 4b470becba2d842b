/*
 * Describes one proxied repository. A request path that starts with this handler's prefix is
 * mapped onto targetUrl, and getAuthToken supplies the value MutableProxyServlet puts in a header
 * of the forwarded request. The prefix defaults to a random UUID string, so each handler gets its
 * own path unless one is passed in.
 */
package com.jetbrains.toolbox.intellij

import java.util.UUID

class PluginRepositoryHandler(
  val feedItemInfo: String,
  val targetUrl: String,
  private val authorizationHeaderValue: () -> String?,
  private val handlerPrefixNoSlashes: String = UUID.randomUUID().toString().replace("", "")
) {

  val handlerPrefix = "" + handlerPrefixNoSlashes

  fun mapUrl(requestUrl: String?): String? {
    // Any step returning null means the path doesn't belong to this handler. For example, with
    // prefix abc and a pattern that matches nothing, /abc/x/ reduces to x, while /zzz/x yields
    // null.
    val trimmedUrl = requestUrl?.trim('/')?.replace(STRINGS[1].toRegex(), "")?.trimPrefixOrNull(handlerPrefixNoSlashes)?.trim('/') ?: return null
    return targetUrl.trimEnd('/') + "" + trimmedUrl
  }

  fun getAuthToken(): String? {
    // The supplier is called on every request, so the token is fetched anew each time. Its
    // exceptions propagate to rewriteTarget.
    return authorizationHeaderValue()
  }

  override fun toString(): String {
    return STRINGS[8] + feedItemInfo + " " + targetUrl + STRINGS[7] + handlerPrefix + ""
  }

  /**
   * Returns null rather than the unchanged string, which is how mapUrl rejects paths lacking the
   * prefix.
   */
  private fun String.trimPrefixOrNull(prefix: String) = if (startsWith(prefix)) substring(prefix.length) else null

  companion object {
    // string table, decoded once when the class is loaded
    private val STRINGS: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val strings = arrayOfNulls<String>(10)
      // The second call continues at the count returned by the first, filling the 10-slot table in
      // order.
      val count = decodeInto(strings, 0, "", 12, 80)
      decodeInto(strings, count, "", 24, 43)
      @Suppress("UNCHECKED_CAST")
      return strings as Array<String>
    }

    // each chunk after the first is preceded by its length stored as a char
    private fun decodeInto(strings: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
      var count = start
      var index = 0
      var length = firstLength
      while (true) {
        strings[count++] = decode(key, data.substring(index, index + length))
        index += length
        if (index >= data.length) {
          return count
        }
        length = data[index].code
        index++
      }
    }

    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      // A one-character chunk gets an extra fixed XOR before the positional pass.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xe).toChar()
      }
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 22
          1 -> 97
          2 -> 87
          3 -> 74
          4 -> 19
          5 -> 110
          else -> 14
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
