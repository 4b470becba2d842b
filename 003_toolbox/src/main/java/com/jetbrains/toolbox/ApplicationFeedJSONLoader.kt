/*
 * Turns downloaded application-feed bytes into a ParsedApplicationFeedJSON. parse has
 * SignatureManager verify the bytes, XZManager unpack the result, and jsonx parse the UTF-8 text,
 * which must be a top-level object. consumeFeedJson then runs separate loaders for included feeds,
 * feed items, patches and properties. Items and patches are filtered by host OS and Capabilities
 * requirements, and feed locations and items pass through LinkUpdater. JSON keys come from two
 * string tables decoded once at load time.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.feed.LinkUpdater
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

class ApplicationFeedJSONLoader(private val signatures: SignatureManager,
                                private val capabilities: Capabilities,
                                private val xzManager: XZManager,
                                private val linkUpdater: LinkUpdater) {
  fun parse(url: String, data: ByteArray): ParsedApplicationFeedJSON {
    // Only the first 1048576 bytes are Base64-encoded, so a 3 MB feed contributes just its first
    // MiB to the debug text.
    val text = Base64.getEncoder().encodeToString(data.take(1048576).toByteArray())
    // The prefix holds the full byte count and that text, and is used only in the error for a
    // failed signature check.
    val dbgPrefix = strings[3] + data.size + strings[33] + text + strings[28]
    val unpacked: ByteArray = try {
      // Any Throwable from verification ends parsing here with an error result, before the XZ
      // step.
      this.signatures.verify(data)
    } catch (e: Throwable) {
      return errorResult("$dbgPrefix${strings[32]}${e.message}", e)
    }
    val xzDecompressed = this.xzManager.unpack(unpacked)
    val jsonString = String(xzDecompressed, Charsets.UTF_8)
    // Parse failures are logged at debug level with their cause, then turned into an error result
    // carrying the message.
    val parsed = runCatching {
      jsonx.parseToJsonElement(jsonString)
    }
      .onFailure {
        Logger.debug(it, "${strings[7]}${it.message}")
      }
      .getOrElse {
        return errorResult("${strings[21]}${it.message}", it)
      }
    if(parsed !is JsonObject) {
      Logger.debug("${strings[23]}$parsed")
      return errorResult(strings[9])
    }
    return consumeFeedJson(url, parsed.toObject())
  }

  /**
   * Each loader runs in its own runCatching, so all four are attempted even when an earlier one
   * throws.
   */
  private fun consumeFeedJson(url: String, myJson: JsonObject): ParsedApplicationFeedJSON {
    val feedsResult = kotlin.runCatching {
      loadFeeds(myJson)
    }
    val itemsResult = kotlin.runCatching {
      loadRemoteFeedItems(myJson, capabilities)
    }
    val patchesResult = kotlin.runCatching {
      loadRemotePatches(myJson, capabilities)
    }
    val propertiesResult = kotlin.runCatching {
      loadProperties(myJson)
    }
    // Properties are not counted among the errors; a failing properties loader just yields an
    // empty map.
    val properties = propertiesResult.getOrNull() ?: emptyMap()
    val errors = listOf(feedsResult, itemsResult, patchesResult).mapNotNull { it.exceptionOrNull() }
    if(errors.isNotEmpty()) {
      errorResult(errors) // immediately bail out and throw all collected errors further
    }
    val remoteFeedItems: List<RemoteFeedItem> = itemsResult.getOrThrow()
    val includedFeeds: List<FeedLocation> = feedsResult.getOrThrow()
    val remotePatches = patchesResult.getOrThrow()
    val generationTime = myJson[strings[8]].asString()
    val parsedApplicationFeedJSON = ParsedApplicationFeedJSON(
      generationTime,
      includedFeeds,
      remoteFeedItems,
      remotePatches,
      FeedProperties(properties)
    )
    val feedGen: String = parsedApplicationFeedJSON.feedGenerationTime
    val incl = parsedApplicationFeedJSON.includedFeeds
    val items = parsedApplicationFeedJSON.feedItems
    val patches = parsedApplicationFeedJSON.patches

    Logger.debug(
      "${strings[11]}${url}${strings[25]}${feedGen}${strings[4]}${incl.size}${strings[30]}${items.size}${strings[29]}${patches.size}"
    )
    return parsedApplicationFeedJSON
  }

  /**
   * A missing key yields an empty list. errorResult must never return normally, since this
   * function ends on it without a return.
   */
  private fun loadFeeds(myJson: JsonObject): List<FeedLocation> {
    val element: JsonElement = myJson[strings[16]] ?: return emptyList()
    if(element is JsonArray) {
      return element.mapNotNull { jsonElement ->
        if(jsonElement is JsonObject) {
          val location = jsonElement[strings[10]]?.asText()
          if(location.isNullOrEmpty()) {
            return@mapNotNull null
          }
          // The authenticator is optional and decoded only when present. The FeedLocation returned
          // by updateIfNeeded is kept in place of the one built here.
          val authenticator = jsonElement[strings[12]]?.let { jsonx.decodeFromJsonElement(Authenticator.serializer(), it) }
          linkUpdater.updateIfNeeded(FeedLocation(location, authenticator))
        } else {
          errorResult(strings[18])
        }
      }
    }
    errorResult(strings[22])
  }

  private fun loadRemoteFeedItems(myJson: JsonObject, capabilities: Capabilities): List<RemoteFeedItem> {
    if(!myJson.containsKey(strings[20])) {
      return emptyList()
    }

    val remoteFeedItems = mutableListOf<RemoteFeedItem>()
    // If the value at strings[26] is missing or not an array, the elvis branch reaches
    // errorResult(strings[2]).
    myJson[strings[26]].let { it as? JsonArray }?.let {
      for(item in it) {
        // Past this check, item is smart-cast to JsonObject because errorResult never returns.
        if(item !is JsonObject) {
          errorResult(strings[6])
        }
        // A missing OS field becomes an empty string, which acceptOS still compares against the
        // host's expected value.
        val requiredOS = item[strings[24]]?.get(strings[17])?.asText() ?: ""
        if(!acceptOS(requiredOS)) {
          continue
        }
        // Missing requirements become an empty object. Any reported compatibility issue skips the
        // item silently.
        val requirements = item[strings[31]]?.get(strings[14])?.jsonObject ?: JsonObject(emptyMap())
        val issues = capabilities.checkCompatibilityIssues(requirements)
        if(issues.isNotEmpty()) {
          continue
        }
        // The item is decoded, then handed to LinkUpdater, and only the returned item is
        // validated. Invalid items are logged at error level and skipped, not fatal.
        val remoteFeedItem: RemoteFeedItem = linkUpdater.updateIfNeeded(jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), item))
        if(!remoteFeedItem.isValid()) {
          Logger.error("${strings[27]}${remoteFeedItem}")
          continue
        }
        remoteFeedItems.add(remoteFeedItem)
      }
    } ?: errorResult(strings[2])
    return remoteFeedItems
  }

  companion object {
    // String table decoded once when the class is loaded
    private val strings: Array<String>

    /**
     * Fills 34 slots from two sources, decoded with keys 34 and then 22. The first chunk is 10 and
     * then 2 characters long, and each later chunk's length is read from the character just after
     * the previous chunk.
     */
    init {
      val decoded = arrayOfNulls<String>(34)
      var count = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = 10
      var key = 34
      var index = -1
      while(true) {
        index++
        decoded[count++] = getValue(key, encoded.substring(index, index + chunkLength).toCharArray())
        index += chunkLength
        if(index < length) {
          // each following chunk is prefixed by its length
          chunkLength = encoded[index].code
          continue
        }
        if(key == 22) {
          break
        }
        encoded = ""
        length = encoded.length
        chunkLength = 2
        key = 22
        index = -1
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    /**
     * Each character is XORed with the key combined with one of seven masks chosen by position
     * modulo 7. A one-character chunk first gets an extra XOR with 116.
     */
    private fun getValue(key: Int, chars: CharArray): String {
      if(chars.size < 2) {
        chars[0] = (chars[0].code xor 116).toChar()
      }

      val len = chars.size
      for(i in 0 until len) {
        chars[i] = (chars[i].code xor (key xor when(i % 7) {
          0 -> 82
          1 -> 49
          2 -> 45
          3 -> 27
          4 -> 10
          5 -> 48
          else -> 116
        })).toChar()
      }

      return chars.concatToString().intern()
    }
  }
}

// Key strings are stored encoded and decoded once when the file class is loaded.
private val decodedStrings: Array<String> = run {
    // Works like the companion table but for 10 slots. The first source uses key 99 and chunk
    // length 3, and the second uses key 65 and chunk length 6.
    val ss = Array(10) { "" }
    var i = 0
    var s = ""
    var length = "".length
    var c = 3
    var i1 = -1
    l1@ while (true) {
        var i2 = 99
        i1++
        var s1 = s.substring(i1, i1 + c)
        var i3 = -1
        while (true) {
            val s2 = decodeString(i2, prepareChars(s1))
            // i3 is -1 while the first source is read; after the switch it is 0, and the end of
            // the second source breaks both loops.
            when (i3) {
                0 -> {
                    ss[i++] = s2
                    i1 += c
                    if (i1 < length) {
                        c = s[i1].code
                    } else {
                        break@l1
                    }
                }

                else -> {
                    ss[i++] = s2
                    i1 += c
                    if (i1 < length) {
                        c = s[i1].code
                        continue@l1
                    }
                    s = ""
                    length = "".length
                    c = 6
                    i1 = -1
                }
            }
            i2 = 65
            i1++
            s1 = s.substring(i1, i1 + c)
            i3 = 0
        }
    }
    ss
}

/**
 * A one-character chunk gets an extra XOR with 0x26 before decodeString.
 */
private fun prepareChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x26).toChar()
    }
    return cs
}

/**
 * Uses the same scheme as getValue with another mask cycle; for example, index 8 uses mask 103
 * because 8 % 7 is 1.
 */
private fun decodeString(key: Int, cs: CharArray): String {
    for (index in cs.indices) {
        val mask = when (index % 7) {
            0 -> 14
            1 -> 103
            2 -> 61
            3 -> 15
            4 -> 23
            5 -> 127
            else -> 38
        }
        cs[index] = (cs[index].code xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}

/**
 * A missing or non-array value gives an empty map. Entries lacking either field, or with a blank
 * key or value, are dropped, and for a repeated key toMap keeps the last pair.
 */
fun loadProperties(myJson: JsonObject): Map<String, String> {
    return (myJson[decodedStrings[6]] as? JsonArray)?.mapNotNull {
        val key = it.get(decodedStrings[0])?.asText() ?: return@mapNotNull null
        val value = it.get(decodedStrings[2])?.asText() ?: return@mapNotNull null

        if (key.isBlank() || value.isBlank()) return@mapNotNull null

        key to value
    }?.toMap() ?: emptyMap()
}

/**
 * Each check applies only on its own host OS, so a host matching none of the three flags accepts
 * every value.
 */
private fun acceptOS(os: String): Boolean {
    if (OS.isWindows && os != decodedStrings[9]) return false
    if (OS.isLinux && os != decodedStrings[4]) return false
    if (OS.isMac && os != decodedStrings[5]) return false

    return true
}

private fun acceptOS(os: RemoteOs): Boolean {
    if (OS.isWindows && os != RemoteOs.Windows) return false
    if (OS.isLinux && os != RemoteOs.Linux) return false
    if (OS.isMac && os != RemoteOs.MacOs) return false

    return true
}

/**
 * A missing or non-array value gives an empty list. jsonObject throws when requirements are
 * present but not an object, and consumeFeedJson's runCatching catches that.
 */
fun loadRemotePatches(myJson: JsonObject, capabilities: Capabilities): List<RemotePatchItem> {
    return (myJson[decodedStrings[3]] as? JsonArray)?.mapNotNull { json ->
        val requirements = json.get(decodedStrings[7])?.jsonObject ?: JsonObject(emptyMap())

        val issues = capabilities.checkCompatibilityIssues(requirements)
        if (issues.isNotEmpty()) return@mapNotNull null
        // Patches with compatibility issues, a foreign OS or a failing isValid are dropped without
        // logging.
        jsonx.decodeFromJsonElement<RemotePatchItem>(json).takeIf { acceptOS(it.os) && it.isValid() }
    } ?: emptyList()
}
