/*
 * Builds a lazily decoded table of messages and uses it to refresh state after a login.
 * refreshAfterLogin zeroes the stored last update time when the active jba value is non-empty,
 * then schedules an application list refresh. After that it goes through each locally installed
 * feed: it opens an indeterminate progress, subscribes the feed to pending and notifies handlers.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * PUBLICATION mode lets threads that read it at the same time each run the decode, but only one
 * result is kept.
 */
private val messages: Array<String> by lazy(LazyThreadSafetyMode.PUBLICATION) { decodeMessages() }

// Splits the encoded tables into length-prefixed chunks and decodes each one
private fun decodeMessages(): Array<String> {
    val decoded = arrayOfNulls<String>(5)
    var count = 0
    for ((data, firstLength, key) in listOf(Triple("", 11, 91), Triple("", 16, 102))) {
        var length = firstLength
        var index = 0
        while (true) {
            // Every chunk after the first starts with one character whose code gives that chunk's
            // length.
            decoded[count++] = data.substring(index, index + length).prepareKeyChars().decodeString(key)
            index += length
            if (index >= data.length) break
            length = data[index].code
            index++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

private fun String.prepareKeyChars(): CharArray {
    val chars = toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5d).toChar()
    }
    return chars
}

private fun CharArray.decodeString(key: Int): String {
    for (index in indices) {
        val mask = when (index % 7) {
            0 -> 93
            1 -> 74
            2 -> 118
            3 -> 114
            4 -> 106
            5 -> 19
            else -> 93
        }
        // Each character is XORed with the table key combined with a mask that repeats every seven
        // positions.
        this[index] = (this[index].code xor (key xor mask)).toChar()
    }
    return String(this).intern()
}

internal suspend fun ApplicationManagerImpl.refreshAfterLogin() {
    Logger.debug(messages[4])
    try {
        // Only a non-empty active value zeroes lastUpdateTime, but the refresh below is scheduled
        // either way.
        if (!(settingsManager.settings.value).jba.active.isEmpty()) {
            storageManager.storage.update {
                it.copy(lastUpdateTime = 0L)
            }
        }
        scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
    } catch (e: ResultException) {
        Logger.error(e)
    }

    locals.localInstalledFeed.forEach {
        Logger.debug(messages[0] + it.feedItem.name + messages[3])
        try {
            // use closes the progress once subscribe and notify return; any failure is logged per
            // feed, so the loop goes on.
            progressManager.createProgress(messages[1], ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
                pending.subscribe(it, progress)
                notifyApplication { handler -> handler.onApplicationRefresh(it, progress) }
            }
        } catch (e: Throwable) {
            Logger.error(e)
        }
    }
}
