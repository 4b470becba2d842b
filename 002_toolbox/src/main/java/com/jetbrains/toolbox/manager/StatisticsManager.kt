/*
 * Declares the analytics event sink as a CoroutineScope and provides default whatsNew helpers.
 * These chain EventData with plus and send the result under Counters.UI.WhatsNew, with a missing
 * source contributing EventData.empty. The version-only overload takes its tool name from
 * decodedStrings, a private table filled once during this file's top-level initialization by
 * unpacking two packed literals.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

interface StatisticsManager : CoroutineScope {

    suspend fun openEventLog()

    suspend fun forcedDumpJBAnalytics()

    fun event(event: Event, data: JsonObject)

    fun event(category: Event, action: EventData = EventData.empty)

    fun whatsNew(action: EventAction, generator: EventGenerator, feedItem: ApplicationManagerModelRemoteFeedItem, source: EventSource? = null) {
        event(Counters.UI.WhatsNew, action + generator + EventData.Tool(feedItem.applicationType) + EventData.Build(feedItem.build) + (source ?: EventData.empty))
    }

    fun whatsNew(action: EventAction, generator: EventGenerator, version: String, source: EventSource? = null) {
        event(Counters.UI.WhatsNew, action + generator + EventData.Tool(decodedStrings[8]) + EventData.Build(version) + (source ?: EventData.empty))
    }

    fun reportProjectStatuses(projectEntries: List<ApplicationManagerModelProjectEntry>)
}

// Length-prefixed segments of two obfuscated literals, decoded one by one
private val decodedStrings: Array<String> = Array(13) { "" }.also { strings ->
    var count = 0
    // Both unpack calls share count, so the second literal's segments land right after the
    // first's, and together they must fit the 13 slots. Each literal starts at offset 0 with the
    // given first length, and the char after every segment holds the next segment's length.
    fun unpack(packed: String, firstLength: Int, key: Int) {
        var segmentLength = firstLength
        var offset = -1
        while (true) {
            offset++
            strings[count++] = decodeString(key, prepareChars(packed.substring(offset, offset + segmentLength)))
            offset += segmentLength
            if (offset >= packed.length) {
                break
            }
            segmentLength = packed[offset].code
        }
    }
    unpack("", 83, 117)
    unpack("", 7, 106)
}

private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5d).toChar()
    }
    return chars
}

/**
 * XORs each char with key xor a mask chosen by index mod 7, so the two literals unpacked with keys
 * 117 and 106 get different results from the same table.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 16
            1 -> 59
            2 -> 70
            3 -> 21
            4 -> 67
            5 -> 121
            else -> 93
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
