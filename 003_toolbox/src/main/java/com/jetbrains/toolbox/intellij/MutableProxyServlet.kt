/*
 * Routes each proxied request to the first registered PluginRepositoryHandler whose mapUrl accepts
 * the request path, and forwards the request to the URL that handler returns. rewriteTarget picks
 * the handler, fetches its token, and stores either the token or a failure flag as a request
 * attribute. addProxyHeaders later reads the token attribute to set one header on the outgoing
 * request. onProxyRewriteFailed reads the failure flag to choose the error status. These request
 * attributes are the only state passed between the steps, so rewriteTarget must run first for each
 * request.
 */
package com.jetbrains.toolbox.intellij

import java.util.concurrent.CopyOnWriteArrayList
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.proxy.ProxyServlet
import org.eclipse.jetty.util.log.Log
import org.eclipse.jetty.util.log.Logger

class MutableProxyServlet : ProxyServlet() {

  /**
   * Handlers are tried in list order, and the first whose mapUrl returns non-null wins. Iteration
   * works on a snapshot, so changes made while a lookup runs don't affect that lookup.
   */
  val handlers: CopyOnWriteArrayList<PluginRepositoryHandler> = CopyOnWriteArrayList<PluginRepositoryHandler>()

  override fun createLogger(): Logger {
    return Log.getLogger(this.javaClass)
  }

  /**
   * Reached when rewriteTarget returns null. The status is 503 if a handler matched but its token
   * supplier threw, and 406 if no handler matched the path.
   */
  override fun onProxyRewriteFailed(clientRequest: HttpServletRequest, proxyResponse: HttpServletResponse) {
    val status: Int
    if (clientRequest.getAttribute(TOOLBOX_CLIENT_REQUEST_FAIL_GET_TOKEN_ATTR) != null) {
      status = 503
    } else {
      status = 406
    }

    sendProxyResponseError(clientRequest, proxyResponse, status)
  }

  override fun rewriteTarget(clientRequest: HttpServletRequest): String? {
    // The sequence is lazy, so mapUrl is called only up to the first handler that accepts the URI.
    val match =
      handlers.asSequence().mapNotNull { handler -> handler.mapUrl(clientRequest.getRequestURI())?.to(handler) }.firstOrNull()

    if (match == null) {
      org.tinylog.Logger.warn { STRINGS[11] + clientRequest.getMethod() + " " + clientRequest.getRequestURI() }
      return null
    } else {

      val (url, handler) = match

      val durationTracer = com.jetbrains.toolbox.getDurationTracer()

      // A thrown exception aborts the rewrite, and the attribute set here makes
      // onProxyRewriteFailed answer 503 instead of 406.
      val token = try {
        handler.getAuthToken()
      } catch (throwable: Throwable) {
        clientRequest.setAttribute(TOOLBOX_CLIENT_REQUEST_FAIL_GET_TOKEN_ATTR, true)

        org.tinylog.Logger.warn(
          throwable,
          {
            STRINGS[20] + handler + STRINGS[19] + throwable.message
          })
        return null
      }

      // A null token is not an error: the request is still forwarded, just without the extra
      // header.
      if (token != null) {
        clientRequest.setAttribute(TOOLBOX_CLIENT_REQUEST_TOKEN_ATTR, token)
      }
      org.tinylog.Logger.info {
        // The tracer is invoked only if this lambda runs, that is, only when info logging is
        // enabled.
        val elapsed = if (token != null) STRINGS[6] + durationTracer() + "" else STRINGS[23]
        STRINGS[25] + clientRequest.getMethod() + " " + clientRequest.getRequestURI() + STRINGS[13] + url + " " +
          elapsed + "" + handler.feedItemInfo + ""
      }

      // Appends every value of every incoming header, then strips leading and trailing whitespace
      // and commas from the result.
      org.tinylog.Logger.debug {
        java.lang.StringBuilder().apply {
          append(STRINGS[7] + clientRequest.getMethod() + STRINGS[24] + handler.feedItemInfo + STRINGS[22])
          for (header in clientRequest.getHeaderNames()) {
            for (value in clientRequest.getHeaders(header)) {
              append(header + STRINGS[21] + value + STRINGS[10])
            }
          }
        }.toString().trim().trim(',')
      }
      return url
    }
  }

  /**
   * Relies on the token attribute set by rewriteTarget for the same request. Because super is not
   * called, this is the only header added here.
   */
  override fun addProxyHeaders(clientRequest: HttpServletRequest, proxyRequest: Request) {
    val attribute = clientRequest.getAttribute(TOOLBOX_CLIENT_REQUEST_TOKEN_ATTR)
    val headerValue = if (attribute is String) attribute else null

    if (headerValue != null) {
      proxyRequest.header(STRINGS[28], headerValue)
    }
  }

  companion object {
    // string table, decoded once when the class is loaded
    private val STRINGS: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val strings = arrayOfNulls<String>(31)
      // The second call starts at the count the first one returned, so both fill one table in
      // order.
      val count = decodeInto(strings, 0, "", 56, 1)
      decodeInto(strings, count, "", 12, 114)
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
        chars[0] = (chars[0].code xor 0x61).toChar()
      }
      for (i in chars.indices) {
        // Each char is XORed with the key combined with a mask chosen by its position modulo 7.
        val mask = when (i % 7) {
          0 -> 44
          1 -> 126
          2 -> 4
          3 -> 4
          4 -> 32
          5 -> 24
          else -> 97
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
