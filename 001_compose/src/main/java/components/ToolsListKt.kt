package components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.IntSize
import jewel.getUnit
import navigation.Screen

val LocalViewportSize: ProvidableCompositionLocal<IntSize?> = compositionLocalOf(
    defaultFactory = fun(): IntSize? { return null },
)

val LocalViewportScrollState: ProvidableCompositionLocal<ScrollState?> = compositionLocalOf(
    defaultFactory = fun(): ScrollState? { return null },
)

val openingStateDuration: Long = 3000L

val DEFAULT_TOOL_ICON_SIZE: Float = getUnit(6)

private var cachedScreens: Array<Screen>? = null

// String table unpacked at load: two packed segments of length-prefixed chunks, each with its own key.
private val strings: Array<String> = run {
    storeScreens(null)
    val table = arrayOfNulls<String>(78)
    var index = 0
    var packed = ""
    var packedLength = ""
        .length
    var chunkLength = '+'.code
    var pos = -1
    var key = 59
    var secondSegment = false
    while (true) {
        pos++
        val chunk = packed.substring(pos, pos + chunkLength)
        table[index++] = xorDecode(key, toXorChars(chunk))
        pos += chunkLength
        if (pos < packedLength) {
            chunkLength = packed[pos].code
            continue
        }
        if (secondSegment) break
        packed = ""
        packedLength = ""
            .length
        chunkLength = ')'.code
        pos = -1
        key = 123
        secondSegment = true
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}
