/*
 * Runs a local HTTP server on the loopback address on demand and registers per-feed handlers on
 * its proxy servlet, pairing a local URL prefix with a target URL and a lazily supplied
 * authorization value. The server is held in a lazy value: forceStart or the first registerHandler
 * creates it, baseUrlIfStarted reports it only once created, and close stops it only if it was
 * created. Startup tries an optional preferred port, then random ports, until one binds. Text used
 * in names, paths and messages comes from string tables decoded when the classes load.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.util.sha256base64
import java.net.Inet4Address
import java.util.TreeSet
import org.tinylog.Supplier
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.tinylog.Logger

/**
 * onServerStarted runs with the bound host and port after a successful start; by default it does
 * nothing.
 */
class PluginsProxy(private val portToTryFirst: Int? = null,
                   private val onServerStarted: (host: String, port: Int) -> Unit = { _, _ -> }) {

  companion object {
    // String table of PluginsProxy, decoded from two chunked blocks
    private val STRINGS: Array<String> = run {
      // Each chunk fills one slot, so the chunks of both blocks together must number exactly 22
      // for every slot to hold a String.
      val result = arrayOfNulls<String>(22)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 7
      var index = -1
      var key = 85
      var secondPart = false
      // Each chunk's length is read from the character just after the previous chunk; when the
      // first block is exhausted the loop switches to the second block with a new key and starts
      // length 2, and it stops once the second block is used up.
      while (true) {
        // Starting at -1 makes the first chunk begin at 0; on later passes this steps over the
        // length character.
        index++
        result[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < dataLength) {
          chunkLength = data[index].code
          continue
        }
        if (secondPart) break
        data = ""
        dataLength = data.length
        chunkLength = 2
        index = -1
        key = 106
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      result as Array<String>
    }

    // String table of Handler, decoded from two chunked blocks
    private val HANDLER_STRINGS: Array<String> = run {
      val result = arrayOfNulls<String>(7)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 6
      var index = -1
      var key = 32
      var secondPart = false
      while (true) {
        index++
        result[count++] = handlerDecode(key, handlerToChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < dataLength) {
          chunkLength = data[index].code
          continue
        }
        if (secondPart) break
        data = ""
        dataLength = data.length
        chunkLength = 2
        index = -1
        key = 120
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      result as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk gets an extra xor before the positional decode.
        chars[0] = (chars[0].code xor 0x7a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 43
          1 -> 24
          2 -> 107
          3 -> 48
          4 -> 10
          5 -> 4
          else -> 122
        }
        // Each character is xored with the key and a mask chosen by position modulo 7; for
        // example, with key 85 at position 8 the mask is 24, so the character is xored with 77.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    private fun handlerToChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x42).toChar()
      }
      return chars
    }

    private fun handlerDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 32
          1 -> 96
          2 -> 88
          3 -> 69
          4 -> 78
          5 -> 106
          else -> 66
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }


  // Kotlin's default lazy is synchronized, so concurrent first calls create one server; if
  // startHttpServer throws, the value stays uninitialized and the next access retries.
  private val server = lazy { startHttpServer() }

  // force start
  fun forceStart() {
    server.value
  }

  // Checking isInitialized first keeps this query from starting the server.
  fun baseUrlIfStarted(): String? =
    if(!server.isInitialized()) null else server.value.baseUrl

  class JettyServer(private val server: Server, val baseUrl: String, val proxy: MutableProxyServlet) {

    fun stop() {
      server.stop()
    }
  }

  private fun startHttpServer(): JettyServer {
    val hostName = Inet4Address.getLoopbackAddress().hostAddress

    // the preferred port first, if it is in range, then up to 40 distinct random ports
    val candidatePorts = sequenceOf(portToTryFirst)
      .filterNotNull()
      .filter { it in 8192..63333 }
      .plus(generateSequence { (17563..32123).random() }.distinct().take(40))

    // Records every port attempted, sorted and without repeats, for the failure message.
    val boundPorts = TreeSet<Int>()

    // Serves only as a carrier for suppressed failures and becomes the cause of the final Error.
    val errors = Exception()

    // The sequence is lazy, so at most 41 ports are tried; a preferred port outside 8192..63333,
    // such as 80, is dropped.
    for (port in candidatePorts) {
      boundPorts += port
      try {
        // At most 8 threads and at least 1; daemon threads do not keep the JVM running.
        val threadPool = QueuedThreadPool(8, 1).apply {
          name = STRINGS[13]
          isDaemon = true
        }

        val server = Server(threadPool)

        // One acceptor and one selector thread.
        val connector = ServerConnector(server, 1, 1).apply {
          host = hostName
          this.port = port
        }

        server.addConnector(connector)

        val proxyServlet = MutableProxyServlet()

        val servletHolder = ServletHolder(proxyServlet).apply {
          setInitParameter(STRINGS[9], "")
        }

        val servletContextHandler = ServletContextHandler().also {
          it.addServlet(servletHolder, STRINGS[3])
        }

        server.handler = servletContextHandler

        // Binding happens here; if the port is taken the exception goes to the catch and the next
        // port is tried.
        server.start()

        return JettyServer(server, STRINGS[12] + connector.host + "" + connector.port, proxy = proxyServlet).also {
          Logger.info(Supplier { "${STRINGS[14]}${it.baseUrl}" })
          onServerStarted(connector.host, connector.port)
        }
      } catch (t: Throwable) {
        Logger.debug(t, Supplier { "${STRINGS[8]}$port${STRINGS[15]}${t.message}" })
        // Every failure is kept so the final Error shows why each port was rejected.
        errors.addSuppressed(t)
      }
    }

    val allPorts = boundPorts.joinToString(STRINGS[20])
    // Reached only after all candidate ports fail; the message names the host and the attempted
    // ports.
    throw Error("${STRINGS[4]}$hostName${STRINGS[11]}$allPorts", errors)
  }

  fun close() {
    if (server.isInitialized()) {
      try {
        // A failure while stopping is logged and not rethrown.
        server.value.stop()
      } catch (t: Throwable) {
        Logger.warn("${STRINGS[2]}${t.message}", t)
      }
    }
  }

  fun registerHandler(feedItemInfo: String, targetUrl: String, authorizationHeaderValue: (() -> String?)): Handler {
    // Starts the server if it is not running yet.
    val proxyServer = server.value

    // The id depends only on the server's base URL and feedItemInfo, so the same feed on the same
    // server yields the same hash prefix.
    val handlerId = "${STRINGS[17]}${proxyServer.baseUrl}${STRINGS[10]}$feedItemInfo${STRINGS[19]}"

    val base64Hash = handlerId.sha256base64()
      .replace("", "")
      .replace("", "")
      .replace("", "")
      .replace("", "")

    val handlerPrefix = "${STRINGS[18]}$base64Hash"
    val handler = PluginRepositoryHandler(feedItemInfo, targetUrl, authorizationHeaderValue, handlerPrefix)

    // Adding to the running servlet's handlers makes the route live without a restart.
    proxyServer.proxy.handlers.add(handler)

    return Handler(proxyServer.baseUrl, handler)
  }

  inner class Handler(private val baseUrl: String, private val handler: PluginRepositoryHandler) {

    /**
     * Outer slashes are trimmed and empty parts dropped, so makeRelativeUrl("") yields only the
     * base URL and the handler prefix.
     */
    fun makeRelativeUrl(relativeUrl: String): String =
      listOf(baseUrl.trim('/'), handler.handlerPrefix.trim('/'), relativeUrl.trimStart('/')).filter { it.isNotEmpty() }.joinToString("")

    override fun toString(): String =
      "${HANDLER_STRINGS[2]}${makeRelativeUrl("")}${HANDLER_STRINGS[4]}${handler.targetUrl}${HANDLER_STRINGS[5]}"
  }
}

// Masked string table, decoded once when the file class is loaded
private val attributeNames: Array<String> = run {
    // Two entries; the first chunk is 13 characters long, each later length is the character after
    // the previous chunk, and decoding uses key 5.
    val result = Array(2) { "" }
    var index = 0
    val data = ""
    val length = data.length
    var chunkLength = '\r'.code
    var position = -1
    while (true) {
        position++
        result[index++] = decodeAttribute(5, toAttributeChars(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
            break
        }
        chunkLength = data[position].code
    }
    result
}

internal val TOOLBOX_CLIENT_REQUEST_TOKEN_ATTR: String = attributeNames[0]
internal val TOOLBOX_CLIENT_REQUEST_FAIL_GET_TOKEN_ATTR: String = attributeNames[1]

private fun toAttributeChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        // A one-character chunk gets an extra xor before decoding.
        chars[0] = (chars[0].code xor 0x10).toChar()
    }
    return chars
}

private fun decodeAttribute(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 56
            1 -> 51
            2 -> 23
            3 -> 73
            4 -> 7
            5 -> 71
            else -> 16
        }
        // Same positional scheme as the other tables, with its own masks.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
