package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.net.UnknownHostException
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.appendingSink
import okio.buffer
import okio.sink
import org.tinylog.kotlin.Logger
import kotlinx.serialization.json.JsonObject

/**
 * Download a file with resume and proxy support
 */
class DownloadSessionImpl(
   private val settingsManager: SettingsManager,
   private val certificateManager: CertificateManager,
   private val downloadManager: DownloadManager
   ) : DownloadSession {

  /**
   * Built once per session, so setupProxy and setupTrustedCertificates read the settings only
   * here, and later proxy or certificate changes do not reach this client. Both helpers return the
   * builder even when their setup fails, so construction still succeeds. Only HTTP/1.1 is used,
   * and the response cache lives in the download directory, capped at 5000000 bytes.
   */
  private val httpClient = OkHttpClient.Builder()
    .connectionPool(connectionPool)
    .protocols(listOf(Protocol.HTTP_1_1))
    .dispatcher(Dispatcher(executorService))
    .setupProxy()
    .setupTrustedCertificates()
    .retryOnConnectionFailure(true)
    .cache(Cache(downloadManager.downloadDirectory, 5000000))
    .build()

  /**
   * Each map entry becomes one form field. The result pairs the mapped status with the body bytes,
   * and the bytes are empty when there is no body or it cannot be read.
   */
  override suspend fun post(
    url: String,
    lastModified: String?,
    query: Map<String, String>,
    authorization: String?
  ): Pair<DownloadResult, ByteArray> {
    val body = FormBody.Builder()
    query.forEach { entry ->
      body.add(entry.key, entry.value)
    }

    val request = createNewRequest(url, lastModified, authorization).post(body.build())
    return try {
      val call = httpClient.newCall(request.build())
      // Suspends until OkHttp answers. Transport failures are rethrown here as IOException and
      // land in the outer catches, where connect and DNS failures become NotConnected.
      val response = call.await()
      try {
        // use closes the response even when mapping or reading throws, and the inner catch turns
        // such errors into Failed.
        response.use {
          Pair(it.toDownloadResult(), it.readBody() ?: byteArrayOf())
        }
      } catch (e: Throwable) {
        Logger.info(e, strings[53] + url + strings[51] + e.message)
        Pair(DownloadResult.Failed(e.message ?: strings[58]), byteArrayOf())
      }
    } catch (ex: ConnectException) {
      Pair(DownloadResult.NotConnected(strings[43] + url + strings[5]), byteArrayOf())
    } catch (ex: UnknownHostException) {
      Pair(DownloadResult.NotConnected(strings[43] + url + strings[5]), byteArrayOf())
    } catch (ex: Throwable) {
      Pair(DownloadResult.Failed(ex.message ?: strings[58]), byteArrayOf())
    }
  }

  /**
   * Same flow as the form post, but the body is the JSON text with a fixed media type, and no
   * authorization header is sent.
   */
  override suspend fun post(url: String, lastModified: String?, json: JsonObject): Pair<DownloadResult, ByteArray> {
    val body = json.toString().toRequestBody(strings[50].toMediaType())
    val request = createNewRequest(url, lastModified, null).post(body)
    return try {
      val call = httpClient.newCall(request.build())
      val response = call.await()
      try {
        response.use {
          Pair(it.toDownloadResult(), it.readBody() ?: byteArrayOf())
        }
      }
      catch (e: Throwable) {
        Logger.info(e, strings[30] + url + strings[60] + e.message)
        Pair(DownloadResult.Failed(e.message ?: strings[58]), byteArrayOf())
      }
    } catch (ex: ConnectException) {
      Pair(DownloadResult.NotConnected(strings[11] + url + strings[9]), byteArrayOf())
    } catch (ex: UnknownHostException) {
      Pair(DownloadResult.NotConnected(strings[43] + url + strings[5]), byteArrayOf())
    } catch (ex: Throwable) {
      Pair(DownloadResult.Failed(ex.message ?: strings[54]), byteArrayOf())
    }
  }

  /**
   * A response body can be consumed only once, so this reads it fully and closes it. Any read
   * error is logged and yields null, which callers replace with an empty array.
   */
  private fun Response.readBody(): ByteArray? {
    return try {
      this.body?.use {
        it.bytes()
      }
    } catch (e: Throwable) {
      Logger.error(e, strings[45] + request.url)
      null
    }
  }

  override suspend fun getAsync(
    url: String,
    lastModified: String?,
    maxsize: Long,
    progress: ActionProgress?,
    authorization: String?,
    suppressAuthorizationError: Boolean,
    useCache: Boolean
  ): Pair<DownloadResult, ByteArray> {
    // With useCache false, FORCE_NETWORK skips the disk cache and always asks the server.
    val request = createNewRequest(url, lastModified, authorization).get()
      .apply { if (!useCache) cacheControl(CacheControl.FORCE_NETWORK) }.build()
    // Any failure before a response arrives is reported as NotConnected. A connect failure names
    // only the host, while other errors carry the exception message.
    val response = try {
      httpClient.newCall(request).await()
    }
    catch (ex: ConnectException) {
      return Pair(DownloadResult.NotConnected(strings[43] + request.url.host + strings[5]), byteArrayOf())
    }
    catch (e: Throwable) {
      Logger.info(e, strings[8] + url + strings[51] + e.message)
      return Pair(DownloadResult.NotConnected(e.message ?: strings[58]), byteArrayOf())
    }

    return try {
      response.use {
        if (it.code == 403) {
          //not authorized
          val message = it.body?.use { body -> body.string() }
          if (suppressAuthorizationError) {
            Logger.info(strings[12] + message)
            Pair(it.toDownloadResult(), byteArrayOf()) //suppress message
          } else {
            progress?.error(message ?: strings[35])
            Pair(it.toDownloadResult(), byteArrayOf())
          }
        } else {
          // Every other status, error codes included, returns the whole body next to the mapped
          // result.
          val bytes = it.body?.use { body -> body.byteStream().use { stream -> stream.readBytes() } }
          Pair(it.toDownloadResult(), bytes ?: byteArrayOf())
        }
      }
    }
    catch (e: Throwable) {
      Logger.info(e, strings[53] + url + strings[51] + e.message)
      Pair(DownloadResult.Failed(e.message ?: strings[58]), byteArrayOf())
    }
  }

  /**
   * Bridges OkHttp's callback API into a coroutine. enqueue runs the call on the client's
   * dispatcher, and the returned response must be closed by the caller.
   */
  private suspend fun Call.await(): Response = suspendCancellableCoroutine<Response> { continuation ->
    this.enqueue(object : Callback {

      override fun onFailure(call: Call, ex: IOException) {
        continuation.resumeWithException(ex)
      }

      override fun onResponse(call: Call, response: Response) {
        continuation.resume(response, null)
      }

    }
    )

    // Cancelling the waiting coroutine cancels the HTTP call too. Errors from cancel are ignored
    // because the coroutine is already finished with.
    continuation.invokeOnCancellation {
      try {
        cancel()
      }
      catch (ex: Throwable) {
        //ignore
      }
    }
  }

  /**
   * Returns a builder instead of a request, so callers can pick the method and add headers. Three
   * fixed headers come first, then the optional last-modified and authorization headers, then one
   * more fixed header.
   */
  private fun createNewRequest(url: String, lastModified: String?, authorization: String?) : Request.Builder {
    val request = Request.Builder()
      .url(url)
      .header(strings[48], Build.userAgent)
      .header(strings[17], strings[61])
      .header(strings[15], strings[55])

    if (lastModified != null) {
      request.addHeader(strings[21], lastModified)
    }
    if (authorization != null) {
      request.addHeader(strings[29], authorization)
    }

    request.addHeader(strings[10], strings[33])
    return request
  }

  /**
   * For 2xx, an explicit size wins, otherwise a response header is parsed as a Long. For example,
   * with size null and the header "1234" the size is 1234, while a missing or non-numeric header
   * gives 0. Listed error codes get fixed messages, and any unlisted code such as 502 gets a
   * message with the code appended.
   */
  private fun Response.toDownloadResult(size: Long? = null): DownloadResult {
    return when (this.code) {
      in 200..299 -> {
        DownloadResult.Downloaded(null, this.header(strings[57]), this.header(strings[13]), null,
          this.header(strings[44]), size ?: this.header(strings[32])?.toLongOrNull() ?: 0)
      }
      304 -> {
        DownloadResult.NotModified
      }
      400 -> {
        // A 400 logs the URL and all request headers at debug level to help see what the server
        // rejected.
        Logger.debug(strings[59] + this.request.url + strings[64])
        Logger.debug(this.request.headers.toString())
        DownloadResult.Failed(strings[40])
      }
      401 -> {
        DownloadResult.Failed(strings[14])
      }
      403 -> {
        DownloadResult.Failed(strings[36])
      }
      404 -> {
        DownloadResult.Failed(this.request.url.toString() + strings[5])
      }
      416 -> {
        DownloadResult.Failed(strings[4])
      }
      500 -> {
        DownloadResult.Failed(strings[20])
      }
      else -> {
        DownloadResult.Failed(strings[7] + "${this.code}")
      }
    }
  }

  /**
   * Resumes from however many bytes targetFile already holds. It passes -1 as the expected size,
   * so the size checks are skipped.
   */
  suspend fun getFromOffset(url: String, targetFile: File, progress: ActionProgress): DownloadResult {
    val builder = createNewRequest(url, null, null).get()
    return getFromOffset(builder, targetFile.length(), targetFile, -1, progress)
  }

  /**
   * expectedSize -1 means unknown. With expectedSize 100, a fromByte of 120 fails at once and a
   * fromByte of 100 reports Downloaded without any request.
   */
  internal suspend fun getFromOffset(builder: Request.Builder, fromByte: Long, targetFile: File, expectedSize: Long,
                                     progress: ActionProgress): DownloadResult {
    if (expectedSize != -1L) {
      if (fromByte > expectedSize) return DownloadResult.Failed(strings[49] + fromByte + strings[27] + expectedSize)
      if (fromByte == expectedSize) return DownloadResult.Downloaded(null, null, null, null, null, expectedSize)
    }

    // The range header is sent only for a partial file. Its value is a fixed prefix followed by
    // the offset, and header replaces any value left on a reused builder.
    if (fromByte > 0) {
      //only when part of the file is already there
      builder.header(strings[66], strings[65] + fromByte + "")
    }

    // The deadline starts before the request and is checked only between chunks, so it limits the
    // whole transfer. A timeout of 90.5 s gives 90 s plus 500000000 ns.
    val now = TimeSource.Monotonic.markNow()
    val timeout = settingsManager.settings.value.networkDownloadTimeout
    val deadline = now + (timeout.seconds.seconds + timeout.nano.nanoseconds)

    val call = httpClient.newCall(builder.build())
    // Only IOException from the call becomes Failed here.
    val response: Response = try { call.await() } catch (e: IOException) { return DownloadResult.Failed(e.message ?: strings[58]) }

    return response.use {
      try {
        // Any non-2xx mapping, such as 304 or a Failed for 416, is returned without touching the
        // file.
        val result = it.toDownloadResult(targetFile.length())
        if (result !is DownloadResult.Downloaded) return result

        val headerValue = it.header(strings[24])
        Logger.info(strings[28] + it.request.url + strings[19] + fromByte + strings[63] + headerValue + "")

        // open a job so we can cancel the call if the action is cancelled
        val cancellationJob = GlobalScope.launch {
          // A separate coroutine waits for the first cancelled progress state and cancels the
          // call, which also unblocks a read that is waiting on the network.
          progress.state.first { state -> state.isCanceled }
          call.cancel()
        }

        it.body?.use { r ->
          val source = r.source()
          // a server that ignores the range sends the whole file again
          val destination = (if (fromByte > 0 && it.code != 206) targetFile.sink() else targetFile.appendingSink()).buffer()

          // source.read appends into the buffered sink's own buffer, and the flush that follows
          // writes those bytes to the file.
          val sink = destination.buffer
          source.use {
            destination.use {
              try {
                // Each pass checks for cancellation, reads at most 2048 bytes, flushes them,
                // advances progress by the bytes read and then checks the deadline.
                while (true) {
                  if (progress.state.value.isCanceled) {
                    call.cancel()
                    return DownloadResult.Cancelled
                  }
                  // A call cancelled while progress is not cancelled is reported as Failed, not
                  // Cancelled.
                  if (call.isCanceled()) return if (progress.state.value.isCanceled) {
                    DownloadResult.Cancelled
                  } else {
                    DownloadResult.Failed(strings[3])
                  }

                  // read returns -1 once the body is exhausted.
                  val read = source.read(sink, 2048L)
                  destination.flush()

                  if (read < 0L) {
                    // source has been exhausted
                    break
                  }
                  else {
                    progress.advance(read)
                  }

                  if (deadline.hasPassedNow()) {
                    // cancel the call once the download timeout has passed
                    call.cancel()
                    return DownloadResult.Failed(strings[6])
                  }
                }
              }
              catch (e: InterruptedIOException) {
                call.cancel()
                return DownloadResult.Failed(strings[2])
              }
              catch (e: Throwable) {
                call.cancel()
                return DownloadResult.Failed(e.message ?: strings[58])
              }
              destination.writeAll(source)
              destination.flush()
            }
          }
        } ?: return it.toDownloadResult(0)

        // Stops the cancellation watcher once the body has been written.
        cancellationJob.cancel()
        return result
      }
      catch (e: Throwable) {
        Logger.info(e, strings[53] + call.request().url + strings[51] + e.message)
        return DownloadResult.Failed(e.message ?: strings[58])
      }
    }
  }

  /**
   * Sends a HEAD request and parses one response header as the size. It returns null on
   * IOException or when the header is missing or non-numeric.
   */
  private suspend fun tryGetSize(url: String, authorization: String?): Long? {
    val builder = createNewRequest(url, null, authorization)
      .head()
    val call = httpClient.newCall(builder.build())
    val response: Response = try { call.await() } catch (e: IOException) { return null }

    return response.use { r ->
      r.header(strings[39])?.toLongOrNull()
    }
  }

  override suspend fun getFile(url: String, targetFile: File, exactSize: Long, progress: ActionProgress, authorization: String?): DownloadResult {
    val downloadProgress = downloadManager.registerDownload(url, progress)
    // registerDownload returns a different progress when the URL is already being fetched. This
    // call then waits for that download and fails if it was cancelled or if the file length
    // differs from a known exactSize. Otherwise it goes on to check the file.
    if (downloadProgress != progress) {
      //already issued on this url
      downloadProgress.awaitFinish()
      if (downloadProgress.state.value.isCanceled) {
        return DownloadResult.Failed(strings[37])
      }
      if (exactSize >= 0 && targetFile.length() != exactSize) {
        return DownloadResult.Failed(strings[37])
      }
    }

    val actualSize = targetFile.length()
    // A non-negative exactSize is trusted. Otherwise a HEAD request is tried, and -1 marks the
    // size as unknown. For example, an empty file with a failed HEAD gives 0 and -1, so the
    // download goes ahead.
    val expectedSize = if (exactSize >= 0) exactSize else (tryGetSize(url, authorization) ?: -1)
    if (actualSize == expectedSize) {
      //already downloaded
      return DownloadResult.Downloaded(null, null, null, null, null, exactSize)
    }
    // Moves progress up to the bytes already on disk. With currentStep 0 and a 4000-byte file, it
    // advances by 4000.
    if (actualSize > progress.currentStep) {
      progress.advance(actualSize - progress.currentStep)
    }
    //otherwise continue from given position
    progress.totalSteps(exactSize)

    // One builder is reused for every attempt, and getFromOffset sets the range header on it for
    // the current file length each time.
    val builder = createNewRequest(url, null, authorization).get()

    val repeat = 20
    // Attempt i waits i seconds after a failure, so the waits are 0, 1, … 19 s. Any non-Failed
    // result, such as Downloaded, NotModified or Cancelled, is returned at once. A failure whose
    // message equals one fixed table entry is treated as complete and reports the current file
    // length.
    repeat(repeat) { i ->
      val fromByte = targetFile.length()
      val res = getFromOffset(builder, fromByte, targetFile, exactSize, progress)
      if (res is DownloadResult.Failed) {
        if (res.error == strings[23]) {
          return DownloadResult.Downloaded(null, null, null, null, null, targetFile.length())
        } else {
          Logger.info(strings[46] + res.error + strings[16])
          delay(1000 * i.toLong())
        }
      } else {
        return res
      }
    }
    // Reached only when all 20 attempts failed. The message includes the URL and the attempt
    // count.
    return DownloadResult.Failed(strings[62] + url + strings[56] + repeat + strings[47])
  }

  /**
   * Reads the proxy settings once, when the client is built.
   */
  private fun OkHttpClient.Builder.setupProxy() : OkHttpClient.Builder {
    val proxySettings = settingsManager.settings.value.proxy
    return setupProxy(this, proxySettings)
  }

  /**
   * SYSTEM searches the platform's proxy sources in the listed order, AUTOMATIC builds a PAC
   * selector from the configured URL, and the other types set a fixed HTTP or SOCKS proxy from
   * host and port. The proxy authenticator is attached only after a proxy is set. Any exception is
   * logged, and the builder is returned with whatever was configured before it.
   */
  fun setupProxy(builder: OkHttpClient.Builder, proxySettings: ProxySettings) : OkHttpClient.Builder {
    if (!proxySettings.enabled || proxySettings.type == ProxyType.DISABLED) {
      return builder
    }

    try {
      if (proxySettings.type == ProxyType.SYSTEM || proxySettings.type == ProxyType.AUTOMATIC) {
        val proxySelector: ProxySelector
        if (proxySettings.type == ProxyType.SYSTEM) {
          val search = ProxySearch()
          when {
            OS.isLinux -> {
              search.addStrategy(ProxySearch.Strategy.GNOME)
              search.addStrategy(ProxySearch.Strategy.KDE)
              search.addStrategy(ProxySearch.Strategy.ENV_VAR)
              search.addStrategy(ProxySearch.Strategy.FIREFOX)
            }
            OS.isWindows -> {
              search.addStrategy(ProxySearch.Strategy.WIN)
              search.addStrategy(ProxySearch.Strategy.FIREFOX)
              search.addStrategy(ProxySearch.Strategy.JAVA)
            }
            else -> {
              search.addStrategy(ProxySearch.Strategy.OS_DEFAULT)
            }
          }
          proxySelector = search.proxySelector
        } else {
          proxySelector = ProxyUtil.buildPacSelectorForUrl(proxySettings.configurationUrl)
        }

        // The selector is queried for one fixed URI. A null list, or a list holding only DIRECT
        // entries, leaves the builder with no proxy and no authenticator.
        val proxies = proxySelector.select(URI(strings[1])) ?: return builder
        val proxy = proxies.firstOrNull { proxy -> proxy.type() != Proxy.Type.DIRECT } ?: return builder
        Logger.debug(strings[41] + proxy)
        builder.proxy(proxy)
      } else {
        builder.proxy(Proxy(proxySettings.type.toJavaType(), InetSocketAddress(proxySettings.host, proxySettings.port)))
      }

      builder.proxyAuthenticator(ProxyAuthenticator(settingsManager))
    } catch (e: Throwable) {
      Logger.info(e, strings[34])
    }

    return builder
  }

  /**
   * Uses the socket factory and trust manager from the current certificate context when one
   * exists, and otherwise keeps OkHttp's defaults. Errors are logged and the builder is still
   * returned.
   */
  private fun OkHttpClient.Builder.setupTrustedCertificates(): OkHttpClient.Builder {
    try {
      val serverTrustCertificates: CertificateManagerContext? = certificateManager.currentContext()
      if(serverTrustCertificates != null) {
        this.sslSocketFactory(serverTrustCertificates.socketFactory, serverTrustCertificates.trustManager)
      }
    } catch (e: Throwable) {
      Logger.error(e, strings[42])
    }

    return this
  }

  /**
   * The else branch throws IllegalStateException. setupProxy calls this only after ruling out
   * DISABLED, SYSTEM and AUTOMATIC, and its catch would absorb any throw.
   */
  private fun ProxyType.toJavaType(): Proxy.Type {
    return when (this) {
      ProxyType.DISABLED -> Proxy.Type.DIRECT
      ProxyType.HTTP -> Proxy.Type.HTTP
      ProxyType.SOCKS -> Proxy.Type.SOCKS
      else -> error(strings[26])
    }
  }


  /**
   * The table is built once when the class is initialised and is read by index everywhere in the
   * class.
   */
  companion object {

    // decoded string table used throughout this class
    private val strings: Array<String>

    /**
     * Splits the encoded text into chunks, where the character just before each chunk gives that
     * chunk's length. It decodes each chunk with key 11 or 91, depending on the stage, and stores
     * the results in order.
     */
    init {
      val decoded = arrayOfNulls<String>(68)
      var count = 0
      var encoded = ""
      var length = "".length
      var chunkLength = 7
      var index = -1
      outer@ while (true) {
        var key = 11
        index++
        var chunk = encoded.substring(index, index + chunkLength)
        var stage = -1
        while (true) {
          val value = decode(key, toChars(chunk))
          if (stage == 0) {
            decoded[count++] = value
            index += chunkLength
            if (index >= length) {
              break@outer
            }
            chunkLength = encoded[index].code
          } else {
            decoded[count++] = value
            index += chunkLength
            if (index < length) {
              chunkLength = encoded[index].code
              continue@outer
            }
            encoded = ""
            length = "".length
            chunkLength = 5
            index = -1
          }
          key = 91
          index++
          chunk = encoded.substring(index, index + chunkLength)
          stage = 0
        }
      }
      // The cast relies on every one of the 68 slots having been filled.
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    /**
     * Chunks shorter than two characters get one extra XOR on their single character before decode
     * runs.
     */
    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x56).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with a mask that depends on its position
     * modulo 7. The result is interned, so equal texts share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 123
          1 -> 80
          2 -> 7
          3 -> 127
          4 -> 100
          5 -> 115
          else -> 86
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
