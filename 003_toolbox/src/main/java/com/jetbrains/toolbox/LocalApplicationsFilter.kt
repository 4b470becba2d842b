package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UpdateFilter
import java.time.Instant
import java.time.LocalDate

/**
 * Which builds a channel takes as updates: builds of [quality] or better, of one major version when
 * [majorVersion] is set, not the builds the user skipped, and, under a perpetual fallback licence, none
 * released after the fallback date. Kept in the channel settings as an [UpdateFilter].
 */
class LocalApplicationsFilter private constructor(
    private var quality: ApplicationQuality?,
    private var majorVersion: ApplicationMajorVersion?,
    private val skippedBuilds: MutableSet<String>,
    private var perpetualFallbackDate: LocalDate?,
) {
    constructor(other: LocalApplicationsFilter) :
        this(other.quality, other.majorVersion, other.skippedBuilds.toMutableSet(), other.perpetualFallbackDate)

    fun quality(): ApplicationQuality? = quality

    fun majorVersion(): ApplicationMajorVersion? = majorVersion

    fun updateQuality(quality: ApplicationQuality) {
        this.quality = quality
    }

    /** Restricts the updates to [version], or lifts that restriction when it is already set. */
    fun toggleVersionFilter(version: ApplicationMajorVersion) {
        majorVersion = if (majorVersion == version) null else version
    }

    fun skipUpdate(build: String) {
        skippedBuilds += build
    }

    /** The licence only covers builds released before [fallback]. */
    fun markAsPerpetaulFallback(fallback: Instant) {
        perpetualFallbackDate = fallback.atZone(JETBRAINS_ACCOUNT_TIMEZONE).toLocalDate()
    }

    fun accept(item: RemoteFeedItem): AcceptionLevels {
        val minQuality = quality
        val fallbackDate = perpetualFallbackDate
        val releaseDate = item.majorReleaseDate
        return when {
            minQuality != null && item.quality.order > minQuality.order -> AcceptionLevels.DECLINED
            majorVersion != null && item.majorVersion != majorVersion -> AcceptionLevels.DECLINED
            fallbackDate != null && releaseDate != null && releaseDate > fallbackDate -> AcceptionLevels.DECLINED
            item.build in skippedBuilds -> AcceptionLevels.SKIPPED
            else -> AcceptionLevels.ACCEPTED
        }
    }

    fun toFilterInSettings(): UpdateFilter =
        UpdateFilter(quality ?: ApplicationQuality.default, majorVersion, skippedBuilds.toList())

    /** Writes this filter into [settings]. */
    fun toSettingsJSON(settings: ChannelSettings) {
        settings.filter = toFilterInSettings()
    }

    /** A copy of [settings] with this filter. */
    fun updateFilterSettingsJSON(settings: ChannelSettings): ChannelSettings = settings.copy(filter = toFilterInSettings())

    companion object {
        /** The filter of a new channel: updates of the item's quality or better. */
        fun fromFeedItem(item: RemoteFeedItem) = LocalApplicationsFilter(item.quality, null, mutableSetOf(), null)

        fun fromFeedItem(item: LocalFeedItem) = fromFeedItem(item.feedItem)

        /** The filter stored in [settings]; fails when there are none. */
        fun fromSettingsJSON(settings: ChannelSettings?): LocalApplicationsFilter {
            val filter = requireNotNull(settings) { "No channel settings" }.filter
            return LocalApplicationsFilter(filter.quality, filter.version, filter.skippedBuilds.toMutableSet(), null)
        }
    }
}
