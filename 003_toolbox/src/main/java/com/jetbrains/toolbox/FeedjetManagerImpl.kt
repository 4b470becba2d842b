/*
 * Handles protocol URIs that point at a remote application feed. It checks the URI's host and
 * path, downloads the feed under a progress indicator and parses it. If the feed holds exactly one
 * item that some install handler accepts, it emits that item through a signal, so subscribers of
 * proposeInstallItem can offer installation. A later installFeedjet call hands the chosen item to
 * the first accepting handler. Hosts, query keys, log text and translation keys are all read from
 * a string table built once in the companion's init.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.getI18n
import java.net.URI
import org.tinylog.kotlin.Logger

/**
 * Handler order in installHandlers matters: both handle and installFeedjet pick the first handler
 * that accepts an item.
 */
class FeedjetManagerImpl(
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
    private val installHandlers: List<RemoteFeedItemInstallHandler>,
    private val notifications: Notifications,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
) : FeedjetManager, ProtocolHandler {

    private companion object {
        // Decoded string table used throughout the class
        val STRINGS: Array<String>

        init {
            // The second decodeAll call starts at the count returned by the first, so the entries
            // from both calls sit next to each other in one table.
            val table = arrayOfNulls<String>(40)
            var count = decodeAll("", 2, 4, table, 0)
            count = decodeAll("", 33, 23, table, count)
            @Suppress("UNCHECKED_CAST")
            STRINGS = table as Array<String>
        }

        // Splits the source into length-prefixed chunks and decodes each into the table
        private fun decodeAll(source: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            // Reads the first chunk with the given length. After each chunk, the char that follows
            // gives the next chunk's length as its code value and is then skipped. Returns the
            // next free slot in the table.
            var count = start
            var index = 0
            var length = firstLength
            while (true) {
                into[count++] = decode(key, unpack(source.substring(index, index + length)))
                index += length
                if (index >= source.length) {
                    return count
                }
                length = source[index].code
                index++
            }
        }

        private fun unpack(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra xor with 0x56 before decode applies its own
                // masks.
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions; for example, at i = 8 the remainder is
                // 1, so with key 4 the char is xored with 4 xor 8 = 12.
                val mask = when (i % 7) {
                    0 -> 36
                    1 -> 8
                    2 -> 51
                    3 -> 18
                    4 -> 85
                    5 -> 91
                    else -> 86
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Only handle emits, and only after every check has passed; subscribers reach it through the
     * proposeInstallItem slot.
     */
    private val emitProposeInstallItem = Signal<RemoteFeedItem>()

    override fun canHandle(uri: URI): Boolean {
        // Both checks must hold; a URI without a host fails the equality test.
        return uri.host == STRINGS[12] && uri.path.startsWith(STRINGS[13])
    }

    override suspend fun handle(uri: URI) {
        val args = uri.parseQuery()
        // If the query parameter is missing, handling ends without any log or notification.
        val url = args[STRINGS[16]] as String? ?: return
        Logger.info(STRINGS[39] + url)
        val session = downloadManager.createSession()
        // use closes the progress on every exit, including the early returns below.
        progressManager.createProgress(getI18n().tr(STRINGS[22]), ActionProgress.ProgressType.INFERIOR, true).use {
            val (result, requestBodyInputStream) = session.getAsync(url, null, 1048576, it)
            // Cancelled returns quietly and NotModified throws. Failed and NotConnected log,
            // notify and return, but a proxy authentication error is only logged.
            when (result) {
                is DownloadResult.Cancelled -> {
                    return
                }
                is DownloadResult.NotModified -> {
                    error(STRINGS[30] + result)
                }
                is DownloadResult.Failed -> {
                    Logger.warn(STRINGS[27] + url + STRINGS[0] + result.error)
                    notifications.showErrorMessage(getI18n().tr(STRINGS[17], result.error))
                    return
                }
                is DownloadResult.NotConnected -> {
                    Logger.warn(STRINGS[14] + url + STRINGS[1] + result.error)
                    if (!result.isProxyAuthenticationError()) {
                        notifications.showErrorMessage(getI18n().tr(STRINGS[36], result.error))
                    }
                    return
                }
                is DownloadResult.Downloaded -> it
            }
            Logger.debug(STRINGS[6] + url + STRINGS[32] + result.lastModified)
            val feed: ParsedApplicationFeedJSON = try {
                applicationFeedJSONLoader.parse(url, requestBodyInputStream)
            } catch (t: Throwable) {
                Logger.warn(STRINGS[33] + url + " " + t.message)
                notifications.showErrorMessage(getI18n().tr(STRINGS[26]))
                return
            }

            val items = feed.feedItems
            Logger.info(STRINGS[34] + items.size + STRINGS[23] + url)
            for (flipedAddress in (feed.feedItems)) {
                Logger.debug(flipedAddress.presentableFullNameAndVersionAndBuild)
            }
            Logger.debug(STRINGS[7] + url)
            // Exactly one item is required; an empty feed and a feed with several items get the
            // same message.
            if (items.size != 1) {
                Logger.warn(STRINGS[28])
                notifications.showErrorMessage(getI18n().tr(STRINGS[18]))
                return
            }
            val proposedItem = feed.feedItems.first()
            val supportedItemInstaller = installHandlers.find { it.isSupportedFeedjetItem(proposedItem) }
            if (supportedItemInstaller == null) {
                Logger.warn(STRINGS[4] + proposedItem + STRINGS[37] + url)
                notifications.showErrorMessage(getI18n().tr(STRINGS[24]))
                return
            }
            Logger.info(STRINGS[38] + proposedItem.presentableFullNameAndVersionAndBuild)
            // Only proposes the item; installing is left to installFeedjet.
            emitProposeInstallItem(proposedItem)
        }
    }

    override suspend fun installFeedjet(tool: RemoteFeedItem) {
        Logger.info(STRINGS[25] + tool)
        // If no handler supports the item, nothing is installed and the only trace is the log line
        // above.
        for (installer in installHandlers) {
            if (installer.isSupportedFeedjetItem(tool)) {
                installer.installFeedjetItem(tool)
                return
            }
        }
    }

    override val proposeInstallItem: Slot<RemoteFeedItem>
        get() = emitProposeInstallItem.slot

}
