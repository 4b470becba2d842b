package components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Vendor
import com.jetbrains.toolbox.i18n.getI18n
import com.jetbrains.toolbox.i18n.tra
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

private lateinit var strings: Array<String>

fun String?.ifNullOrEmpty(x: String): String {
    return if(this == null || this.isEmpty()) x else this
}

private fun ApplicationManagerModelLocalEntryModel.matches(text: String): Boolean = valueMatches(settings?.customName.ifNullOrEmpty(feedItem.name) , text) || valueMatches(feedItem.version, text) || valueMatches(feedItem.build, text)

private fun ApplicationManagerModelRemoteEntryModel.matches(text: String): Boolean = valueMatches(feedItem.name, text)

private fun valueMatches(value: String, sample: String): Boolean = sample.isEmpty() || value.contains(sample, true)

private fun formatReleasedDate(date: String, locale: Locale): String {
    return kotlin.runCatching {
        val temporal = LocalDateTime.ofInstant(Instant.parse(date), OffsetDateTime.now().offset)
        val formatterPattern =
            if(
                temporal.get(ChronoField.HOUR_OF_DAY) == 0 &&
                temporal.get(ChronoField.MINUTE_OF_HOUR) == 0
            ) DateTimeFormatter.ofPattern(strings[18]) else DateTimeFormatter.ofPattern(strings[48])
        formatterPattern
            .withLocale(locale)
            .localizedBy(locale)
            .format(temporal)
    }.onFailure {
        Logger.error(it)
    }.getOrDefault("")
}

private fun getToolVersion(feedItem: RemoteFeedItem, withBuild: Boolean): String = getToolVersion(feedItem.version, build = if (withBuild) feedItem.build else null)

private fun getToolVersion(feedItem: ApplicationManagerModelRemoteFeedItem, withBuild: Boolean): String = getToolVersion(feedItem.version, build = if (withBuild) feedItem.build else null)

private fun getToolVersion(version: String, build: String? = null): String = build?.let { version.plus(strings[15]).plus(it).plus("") } ?: run { version }

private fun translateVendor(vendor: Vendor?) : String? =
    if (vendor == null) null
    else
        tra(getI18n(), strings[58], strings[4] to vendor.name)

// Shifts the selected index by delta (clamped to -1..last) under the mutex and updates the selected key to match
private fun moveSelectionTo(
    scope: CoroutineScope,
    selectionMutex: Mutex,
    selectedIndex: MutableState<Int>,
    selectedKey: MutableState<ApplicationIdAndChannel?>,
    items: List<ToolItem>,
    delta: Int
) {
    scope.launch {
        selectionMutex.withLock {
            selectedIndex.value = (selectedIndex.value + delta).coerceIn(-1, items.size - 1)
            selectedKey.value = if (selectedIndex.value > -1) items[selectedIndex.value].key else null
        }
    }
}
