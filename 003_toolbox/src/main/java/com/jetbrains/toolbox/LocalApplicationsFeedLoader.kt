/*
 * Scans a three-level directory tree (app, entry, item) under home and loads a feed-item file from
 * each item directory into a list of LocalFeedItem. start walks the tree and gets a channel from
 * LocalChannelProvider for each item. It then hands the item's path to loadFeedItem, which caps
 * the file's size, decodes it as a RemoteFeedItem, resolves the macOS app bundle when needed and
 * keeps only items that pass isValid. refreshItem reruns that same load for one directory. Log
 * text and one name filter come from the strings table, which is built once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import org.tinylog.kotlin.Logger

class LocalApplicationsFeedLoader(private val home: File) {

  @Suppress("NeedlessReturn")
  fun start(
    locals: LocalChannelProvider
  ): List<LocalFeedItem> {
    val home = this.home
    val managers = ApplicationHandler.applicationManagers()
    val itemsDir = home.div(strings[3])
    // listFiles gives null when the path is not a readable directory, so the elvis turns that into
    // an empty array and start returns an empty list.
    val apps = itemsDir.listFiles() ?: arrayOf()
    val localApps = mutableListOf<LocalFeedItem>()
    Logger.debug(strings[20] + itemsDir + " " + apps.joinToString())
    for (app in apps) {
      if (!app.isDirectory) {
        continue
      }
      val entries = app.listFiles() ?: arrayOf()
      Logger.debug(strings[22] + app)
      for (entry in entries) {
        if (!entry.isDirectory) {
          continue
        }
        val items = entry.listFiles() ?: arrayOf()
        Logger.debug(strings[13] + items.joinToString())
        for (item in items) {
          try {
            val namePart = item.name
            // One item name from the table is skipped before any directory check.
            if (namePart == strings[14]) {
              continue
            }
            if (item.isDirectory) {
              val ch = locals.getChannel(entry, app.name, entry.name, false)
              val appItem = loadFeedItem(ch, item.path)
              // A null from loadFeedItem means the item was missing, too large, unparsable or
              // invalid, and it is dropped without error.
              if (appItem != null) {
                localApps.add(appItem)
              }
            }
          } catch (e: Throwable) {
            Logger.error(e, strings[12] + item + strings[6] + entry + strings[21] + app)
            // The failing item is logged with its entry and app. When managers is non-null, the
            // scan stops and returns what it has collected so far; otherwise it moves on to the
            // next item.
            if (managers != null) { return localApps }
          }
        }
      }
    }
    return localApps
  }

  fun refreshItem(
    ch: LocalChannel,
    appDir: String,
    itemFetched: RemoteFeedItem
  ): LocalFeedItem? {
    return loadFeedItem(ch, appDir)
  }

  private fun loadFeedItem(
    ch: LocalChannel,
    appDir: String
  ): LocalFeedItem? {
    val itemFetched = LocalFeedItem.getFeedItemFile(appDir)

    var item: LocalFeedItem? = null
    val exists = itemFetched.exists()
    val isFile = itemFetched.isFile
    if (!exists || !isFile) {
      Logger.debug(strings[8] + appDir)
      return null
    }
    // 5 * 1024 * 1024 is 5,242,880 bytes. A file of exactly that length is still read, and one
    // byte more is rejected before any read.
    val maxLength = 5 * 1024 * 1024
    if (itemFetched.length() > maxLength) {
      Logger.debug(strings[1] + itemFetched.absolutePath)
      return null
    }
    var appItem: RemoteFeedItem
    try {
      appItem = jsonx.decodeFromString(RemoteFeedItem.serializer(), itemFetched.readText())
    } catch (e: Throwable) {
      Logger.debug(strings[9] + itemFetched.absolutePath)
      return null
    }
    var packageDir = appDir
    val isMac = OS.isMac
    val isDmg = appItem.`package`.type == ApplicationPackageType.Dmg
    // If finding the app under appDir throws, a Dmg item is dropped, while a Zip item keeps appDir
    // as its packageDir.
    if (isMac && (isDmg || appItem.`package`.type == ApplicationPackageType.Zip)) {
      try {
        packageDir = getMacAppUnderDirectory(File(packageDir)).absolutePath
      } catch (e: Throwable) {
        if (isDmg) {
          Logger.debug(strings[15] + appItem + strings[5] + appDir)
          return null
        }
      }
    }
    item = LocalFeedItem.localApplication(appItem, appDir, packageDir, ch)
    if (!item!!.isValid()) {
      Logger.debug(strings[17] + itemFetched.absolutePath)
      return null
    }
    Logger.debug(strings[7] + appDir + " " + item)
    return item
  }

  companion object {
    // Encoded string table, decoded once when the class is loaded
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(25)
      // The second block starts at the count the first one returns, so the two blocks fill
      // consecutive table slots.
      val count = unpack("", 13, 8, table, 0)
      unpack("", 16, 107, table, count)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // Splits a packed block into length-prefixed entries and decodes each one
    private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      // Only the first entry's length comes from the caller. After that, each entry is preceded by
      // one char whose code is its length: with firstLength 13, chars 0 to 12 form entry 0, char
      // 13 gives length n, and entry 1 is chars 14 to 13+n.
      var index = start
      var pos = 0
      var length = firstLength
      while (true) {
        out[index++] = decode(key, toChars(packed.substring(pos, pos + length)))
        pos += length
        if (pos >= packed.length) {
          return index
        }
        length = packed[pos].code
        pos++
      }
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Single-char entries get one extra xor before decode.
        chars[0] = (chars[0].code xor 0x1c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 positions and is combined with the block's key, so each char's
        // result depends on both its position and its block.
        val mask = when (i % 7) {
          0 -> 59
          1 -> 117
          2 -> 78
          3 -> 21
          4 -> 94
          5 -> 9
          else -> 28
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
