/*
 * Models one local tool channel for the manager screen. It gathers the installed LocalFeedItems of
 * a single LocalChannel, picks a root item, and derives from the remote feed and history the
 * default update, skipped updates, an instant rollback and a downgrade. It then serialises all of
 * it into ApplicationManagerModelLocalEntryModel. Calls depend on order: setRootFeedItem must run
 * before loadSettings, and loadSettings must run before includeRemoteItem, sortItems or toJSON,
 * because those read rootItem and the lateinit myRemoteFilter. A companion flow-state integer
 * shared by every instance changes how several loops and early returns behave.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.AcceptionLevels
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.JETBRAINS_ACCOUNT_TIMEZONE
import com.jetbrains.toolbox.LocalApplicationsFilter
import com.jetbrains.toolbox.LocalApplicationsHistory
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.generateInstallItem
import com.jetbrains.toolbox.isValid
import com.jetbrains.toolbox.presentablePath
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * The constructor item is the first installed item, and its channel decides which later items
 * belong here; isOnline reads it rather than the root item.
 */
class ApplicationManagerModelLocalEntry(private val item: LocalFeedItem) {
    private val myLocalChannel: LocalChannel = item.channel

    private var myIsLegacyChannel: Boolean = false
    private var myIsInstalling: Boolean = false
    private var myLicenseState: LicenseState = LicenseState.UNKNOWN
    private var myExpiryDate: Instant = Instant.EPOCH
    private var myFallbackDate: Instant = Instant.EPOCH
    private var myIsLicenceRecurrent: Boolean = false

    /**
     * Keyed by qualityOrder, so each order appears once. includeLocalItem and includeRemoteItem
     * overwrite an existing key, while loadSettings and sortItems only add a missing one; toJSON
     * walks the keys in ascending order.
     */
    private val myQualityLevels: MutableMap<Int, ApplicationQuality> = mutableMapOf()
    private val myAllInstalledItems: MutableList<LocalFeedItem> = mutableListOf()
    /**
     * Stays null until setRootFeedItem runs; localItem, rootItem, toJSON and matchesJSON
     * dereference it with !! and throw before then.
     */
    private var myRootFeedItem: LocalFeedItem? = null
    /**
     * Once set, updateDefaultUpdateItem returns early, so the first accepted remote item in call
     * order is kept; addReinstallItem can still replace it.
     */
    private var myDefaultUpdate: RemoteFeedItem? = null
    /**
     * Assigned only in loadSettings; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var myRemoteFilter: LocalApplicationsFilter
    /**
     * Keeps arrival order; getDefaultUpdateItem offers the first element when skipped items are
     * accepted.
     */
    private var mySkippedUpdateItems: MutableList<RemoteFeedItem> = mutableListOf()

    private val myOpenItems: MutableList<LocalFeedItem> = mutableListOf()
    /**
     * Primary sort key in compareForFeed; lower values sort first.
     */
    var index: Int = 0
    private var myPromoteUninstall: Boolean = false
    /**
     * Cleared when includeLocalItem sees an item of another channel with the same application
     * type; toJSON reports the quality mismatch flag only when this is false.
     */
    private var myIsTheOnlyOfItsType: Boolean = true

    private var mySettings: ChannelSettings? = null
    private var mySettingsModel: ToolSettingsModel = ToolSettingsModel()
    private var myDefaultUpdatePatches: InstallPatchSequence? = null
    private var myInstantRollback: LocalFeedItem? = null
    private var myDowngrade: RemoteFeedItem? = null

    /**
     * includeLocalItem always accepts this item because its channel is myLocalChannel, so
     * myAllInstalledItems is never empty afterwards.
     */
    init {
        includeLocalItem(item)
        var state = flowMarker()
        // When the check fails, the flow state becomes flowMarker() + 1: 25 if it was 0, otherwise
        // 1, so it is non-zero in both cases.
        if (!ApplicationManagerImpl.flowCheck()) {
            state++
            setFlowState(state)
        }
    }

    companion object {
        /**
         * Shared by all instances and by the decodedStrings initialiser, which resets it to 0;
         * methods only test whether it is zero.
         */
        private var flowStateValue: Int = 0

        @JvmStatic
        fun setFlowState(value: Int) {
            flowStateValue = value
        }

        @JvmStatic
        fun getFlowState(): Int = flowStateValue

        /**
         * The result is non-zero exactly when the flow state is zero; callers capture it once on
         * entry.
         */
        @JvmStatic
        fun flowMarker(): Int = if (getFlowState() == 0) 24 else 0

        /**
         * A one-character input gets its only character XORed once more here, before decodeString
         * applies its own pass.
         */
        private fun toCharsForDecode(s: String): CharArray {
            val chars = s.toCharArray()

            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 107).toChar()
            }

            return chars
        }

        /**
         * Each character is XORed with a position key that repeats every seven characters,
         * combined with the caller's key. intern() makes equal results share one String instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val keyPart = when (i % 7) {
                    0 -> 108
                    1 -> 97
                    2 -> 50
                    3 -> 25
                    4 -> 123
                    5 -> 65
                    else -> 107
                }

                chars[i] = (chars[i].toInt() xor (keyPart xor key)).toChar()
            }

            return String(chars).intern()
        }

        // Strings are kept XOR-encoded in two packed sources, each segment prefixed by its length
        private val decodedStrings: Array<String> = run {
            // Slots that no segment reaches keep the empty default.
            val decoded = Array(30) { "" }
            var offset = 0
            var source = ""
            var max = source.length
            setFlowState(0)

            // start begins at -1 because the loop increments it before reading, which also skips
            // the length character that precedes each later segment.
            var start = -1
            var end = 14
            var key = 18
            var secondPart = false

            while (true) {
                start++
                val segment = decodeString(key, toCharsForDecode(source.substring(start, start + end)))
                decoded[offset++] = segment
                start += end

                // The character right after a segment holds the next segment's length. Once the
                // first source runs out, the second source is read with its own first length and
                // key, and the loop stops after the second source.
                if (start < max) {
                    end = source[start].code
                    continue
                }

                if (secondPart) {
                    break
                }

                source = ""
                max = source.length
                end = 53
                start = -1
                key = 54
                secondPart = true
            }

            decoded
        }

        /**
         * Orders entries by index, then by case-insensitive presentable full name, then by
         * channelId. For example, equal indexes and the names "Tool" and "tool" fall through to
         * channelId. Both entries need a root item, because rootItem is read.
         */
        val compareForFeed: Comparator<ApplicationManagerModelLocalEntry> = Comparator { o1, o2 ->
            if (o1.index == o2.index) {
                val name1 = o1.rootItem.presentableFullName.lowercase()
                val name2 = o2.rootItem.presentableFullName.lowercase()

                if (name1 == name2) {
                    if (o1.isDetected && o2.isDetected) {
                        o1.channelId.compareTo(o2.channelId)
                    } else {
                        o1.channelId.compareTo(o2.channelId)
                    }
                } else {
                    name1.compareTo(name2)
                }
            } else {
                o1.index.compareTo(o2.index)
            }
        }
    }

    var promoteUninstall: Boolean
        get() = myPromoteUninstall
        set(value) {
            myPromoteUninstall = value
        }

    /**
     * Returns true only when the item belongs to this channel. Rejected items are not stored, but
     * a rejected item of the same type marks this entry as having a sibling.
     */
    fun includeLocalItem(item: LocalFeedItem): Boolean {
        val returnStatus = item.channel == myLocalChannel

        if (!returnStatus) {
            if (item.applicationType == applicationType) {
                myIsTheOnlyOfItsType = false
            }
            return false
        }

        myAllInstalledItems.add(item)

        myQualityLevels[item.feedItem.qualityOrder()] = item.feedItem.quality
        return true
    }

    /**
     * Legacy, detected and installing entries take no remote updates. Other items must have this
     * entry's type, or list it in supersededTypes: a type-B item that supersedes A is considered
     * for an A entry.
     */
    fun includeRemoteItem(item: RemoteFeedItem): Boolean {
        if (isLegacy) {
            return false
        }

        if (isDetected) {
            return false
        }

        if (isInstalling) {
            return false
        }

        if (applicationType != item.applicationType && item.supersededTypes.contains(applicationType).not()) {
            return false
        }

        // Each considered remote quality becomes a selectable level even if the item is not chosen
        // as an update.
        myQualityLevels[item.qualityOrder()] = item.quality

        updateDefaultUpdateItem(item)
        return false
    }

    /**
     * Applies only to detected entries that are not promoted for uninstall. A same-type item
     * replaces any earlier default update.
     */
    fun addReinstallItem(item: RemoteFeedItem) {
        if (isDetected && myPromoteUninstall.not()) {
            if (applicationType != item.applicationType) {
                return
            }
            myDefaultUpdate = item
            return
        }
    }

    fun migrateToHistoryHolder(channelSettings: ChannelSettings?, history: LocalApplicationsHistory) {
        if (isDetected || isLegacy) {
            return
        }

        channelSettings ?: return
    }

    /**
     * If the settings JSON cannot be parsed, the channel is treated as legacy and the filter is
     * rebuilt from the root item. This is why setRootFeedItem must run first.
     */
    fun loadSettings(channelSettings: ChannelSettings?) {
        mySettings = channelSettings

        try {
            myRemoteFilter = LocalApplicationsFilter.fromSettingsJSON(mySettings)
            val filterQuality: ApplicationQuality? = myRemoteFilter.quality()
            // The filter's quality is added as a level if missing, so toJSON can show it as
            // checked.
            if (filterQuality != null) {
                val order = filterQuality.order
                if (!myQualityLevels.containsKey(order)) {
                    myQualityLevels[order] = filterQuality
                }
            }
        } catch (e: Throwable) {
            myIsLegacyChannel = true
            myRemoteFilter = LocalApplicationsFilter.fromFeedItem(localItem)
            if (!myLocalChannel.isDetected) {
                Logger.debug(decodedStrings[5] + myLocalChannel)
            }
        }

        // This check runs even when parsing succeeded: an invalid major version or quality on the
        // root item also marks the channel legacy.
        if (!rootItem.majorVersion.isValid || !rootItem.quality.isValid) {
            Logger.debug(decodedStrings[22] + myLocalChannel)
            myIsLegacyChannel = true
        }
    }

    fun loadHistory(history: LocalApplicationsHistory) {
        val marker = flowMarker()
        if (isDetected || isLegacy) {
            return
        }

        // A history candidate that is not among this channel's installed items ends the method
        // with neither rollback nor downgrade.
        val instantRollbackFF = history.getInstantRollbackItem(myAllInstalledItems)

        if (instantRollbackFF != null) {
            if (myAllInstalledItems.contains(instantRollbackFF).not()) {
                return
            }
            myInstantRollback = instantRollbackFF
            // When the marker is non-zero (flow state zero), the method stops after recording the
            // instant rollback, so no downgrade is looked up.
            if (marker != 0) {
                return
            }
        }

        // Index 0 is the constructor item, so the list access cannot fail.
        myDowngrade = history.getRollbackItem(myAllInstalledItems.get(0).build)
    }

    fun setSettingsModel(toolSettingsModel: ToolSettingsModel) {
        mySettingsModel = toolSettingsModel
    }

    /**
     * The flow state is captured on entry; it decides whether an accepted item is also recorded as
     * skipped.
     */
    private fun updateDefaultUpdateItem(remoteItem: RemoteFeedItem) {
        val state = getFlowState()
        val defaultUpdate = myDefaultUpdate

        if (defaultUpdate != null) {
            return
        }

        val filter = myRemoteFilter

        // If the filter declines the root build itself, the version comparison is bypassed and any
        // remote item goes on to be classified.
        if (filter.accept(myRootFeedItem!!.feedItem) != AcceptionLevels.DECLINED) {
            // the same build in a better quality is always a candidate, anything else has to
            // come before the root item in version order
            val isBetterQualityOfSameBuild = myRootFeedItem?.feedItem?.build == remoteItem.build &&
                    remoteItem.quality.isBetterThan(myRootFeedItem!!.feedItem.quality)
            if (!isBetterQualityOfSameBuild &&
                    RemoteFeedItem.compareByVersion.compare(remoteItem, myRootFeedItem?.feedItem) >= 0) {
                return
            }
        }

        // DECLINED and any other level are ignored. SKIPPED items collect in the skipped list, and
        // the first ACCEPTED item becomes the default update.
        when (myRemoteFilter.accept(remoteItem)) {
            AcceptionLevels.SKIPPED -> {
                mySkippedUpdateItems.add(remoteItem)
            }

            AcceptionLevels.ACCEPTED -> {
                myDefaultUpdate = remoteItem
                if (state != 0) {
                    mySkippedUpdateItems.add(remoteItem)
                }
            }

            else -> {}
        }
    }

    val localItem: LocalFeedItem get() = myRootFeedItem!!

    var isInstalling: Boolean
        get() = myIsInstalling
        set(installing) {
            myIsInstalling = installing
        }

    val settings: ChannelSettings? get() = mySettings

    val customName: String get() = mySettings?.customName ?: ""

    /**
     * The legacy flag is ignored while the channel is detected or an install is running.
     */
    val isLegacy: Boolean get() = myIsLegacyChannel && !isDetected && !isInstalling

    /**
     * Returns the backing list itself, so changes made through it affect this entry.
     */
    val installedItems: MutableList<LocalFeedItem> get() = myAllInstalledItems

    val rootItem: RemoteFeedItem get() = myRootFeedItem!!.feedItem

    val isDetected: Boolean get() = myLocalChannel.isDetected

    fun getOpenItems() : List<LocalFeedItem> {
        return myOpenItems
    }

    val isOnline: Boolean get() = item.feedItem.isOnline()

    /**
     * Channels installed via a link never report updates. With both flags true, this returns the
     * first skipped item only when no default update exists, which is how toJSON gets its
     * skipped-only candidate.
     */
    fun getDefaultUpdateItem(acceptSkipped: Boolean = false, onlySkipped: Boolean = false): InstallItem? {
        if (mySettings?.installedViaLink == true) return null

        val selfInfo = "" + localItem.applicationType + " " + localItem.channel + ""

        val defaultUpdate = myDefaultUpdate

        if (defaultUpdate != null) {
            if (onlySkipped) {
                Logger.info(decodedStrings[15] + selfInfo)
                return null
            }
            // The local channel is reused as the target only for a non-detected install of the
            // same type; otherwise the target channel is null.
            if (localItem.isDetected.not() && localItem.applicationType == defaultUpdate.applicationType) {
                return InstallItem(localItem.channel, defaultUpdate, myDefaultUpdatePatches)
            }
            return InstallItem(null, defaultUpdate, myDefaultUpdatePatches)
        }

        if (mySkippedUpdateItems.isNotEmpty() && acceptSkipped) {
            return InstallItem(localItem.channel, mySkippedUpdateItems.first(), myDefaultUpdatePatches)
        }
        return null
    }

    val instantRollbackItem: LocalFeedItem? get() = myInstantRollback
    /**
     * Downgrades target the local channel and carry no patch sequence.
     */
    val downgradeItem: InstallItem?
        get() {
            val downgrade = myDowngrade ?: return null
            return InstallItem(localItem.channel, downgrade, null)
        }
    val channel: LocalChannel get() = myLocalChannel

    /**
     * Falls back to the channel's type before a root item exists, which is the case during the
     * constructor's includeLocalItem call.
     */
    val applicationType: String get() = myRootFeedItem?.applicationType ?: myLocalChannel.applicationType

    val licenseState: LicenseState get() = myLicenseState

    /**
     * Stores patches for whatever default update exists at call time, so call this after the
     * default update is final.
     */
    fun setPatches(patchesGraph: ApplicationPackagePatchesGraph) {
        val defaultUpdate = myDefaultUpdate
        defaultUpdate?.let { myDefaultUpdatePatches = patchesGraph.select(it) }
    }

    val channelId: String get() = myLocalChannel.channelId

    /**
     * At first call the legacy flag is still false, so only detected channels take the first
     * installed item; the others get history's active item.
     */
    fun setRootFeedItem(history: LocalApplicationsHistory) {
        if (isDetected || isLegacy) {
            val first = myAllInstalledItems.first()
            myRootFeedItem = first
            return
        }

        myRootFeedItem = history.getActiveItem(myAllInstalledItems)
    }

    /**
     * Unlike loadSettings, this adds the filter's quality only when it is valid.
     */
    fun sortItems() {
        val filterQuality: ApplicationQuality? = myRemoteFilter.quality()
        if (filterQuality != null) {
            val order = filterQuality.order
            if (filterQuality.isValid && !myQualityLevels.containsKey(order)) {
                myQualityLevels[order] = filterQuality
            }
        }
    }

    /**
     * The default state comes from the root item's licensing, so a root item must exist.
     * NOT_REQUIRED and NO_LICENSE only store the state and leave earlier dates untouched.
     */
    fun addLicenseInformation(
            value: LicenseState = if (rootItem.licensing?.required == true) LicenseState.NO_LICENSE else LicenseState.NOT_REQUIRED,
            recurrent: Boolean = false,
            expires: Instant = Instant.EPOCH,
            fallback: Instant = Instant.EPOCH) {
        myLicenseState = value
        if (myLicenseState == LicenseState.NOT_REQUIRED ||
            myLicenseState == LicenseState.NO_LICENSE) {
            return
        }
        myExpiryDate = expires
        myFallbackDate = fallback
        myIsLicenceRecurrent = recurrent

        if ((value == LicenseState.IS_FALLBACK || value == LicenseState.EXPIRED) && recurrent) {
            Logger.warn(decodedStrings[20])
        }

        val build = applicationType
        val licenseState = myLicenseState
        var dateInfo = ""

        // Logging prefers the expiry date and shows the fallback date only when there is no valid
        // expiry.
        if (expires.isValid()) {
            dateInfo = decodedStrings[8] + expires.toISOString()
        } else if (fallback.isValid()) {
            dateInfo = decodedStrings[2] + fallback.toISOString()
        }

        Logger.info("$build $licenseState $dateInfo")
        // A fallback licence whose fallback instant, converted to a date in the account time zone,
        // falls after the root item's major release date makes the filter perpetual-fallback.
        val releaseDate = myRootFeedItem!!.feedItem.majorReleaseDate
        if (value == LicenseState.IS_FALLBACK && releaseDate != null && fallback.isValid() && releaseDate < fallback.atZone(
                JETBRAINS_ACCOUNT_TIMEZONE).toLocalDate()) {
            myRemoteFilter.markAsPerpetaulFallback(fallback)
        }
    }

    /**
     * Lists of zero or one item are copied unchanged. Longer lists are ordered by the settings'
     * saved paths, compared canonically, and unmatched items are appended in their original order.
     */
    fun setOpenItems(openFeedItems: List<LocalFeedItem>) {
        val marker = flowMarker()
        myOpenItems.clear()

        if (openFeedItems.size <= 1) {
            myOpenItems.addAll(openFeedItems)
            return
        }

        val unknownOpenItemsCopy = openFeedItems.toMutableList()
        val orderedFeedItems = mySettings?.ordering ?: listOf()

        for (orderedItem in orderedFeedItems) {
            // canonicalPath can throw IOException, and that exception propagates to the caller.
            val orderedPath = File(orderedItem.path).canonicalPath
            if (orderedPath.isEmpty()) {
                continue
            }

            val correctlyOrderedItems = mutableListOf<LocalFeedItem>()
            val itemsForCopy = mutableListOf<LocalFeedItem>()

            // When the marker is non-zero, every open item is scanned and every ordering entry is
            // processed. For example, open items a, b, c with ordering c, a give c, a, b. When the
            // marker is zero, only the first item and the first entry are checked.
            for (itemForCopy in openFeedItems) {
                val itemPath = itemForCopy.applicationDir.canonicalPath
                if (itemPath == orderedPath) {
                    correctlyOrderedItems.add(itemForCopy)
                    if (marker != 0) {
                        continue
                    }
                }
                itemsForCopy.add(itemForCopy)
                if (marker != 0) {
                    continue
                }
                break
            }
            myOpenItems.addAll(correctlyOrderedItems)
            unknownOpenItemsCopy.removeAll(correctlyOrderedItems)

            if (marker == 0) {
                break
            }
        }
        myOpenItems.addAll(unknownOpenItemsCopy)
    }

    val settingsModel: ToolSettingsModel get() = mySettingsModel

    /**
     * Counts only a real default update; skipped items do not enable automatic installs.
     */
    fun hasAutoUpdate(): Boolean {
        val isInstallAutomatically = mySettings?.installAutomatically ?: false
        return isInstallAutomatically && getDefaultUpdateItem() != null
    }

    /**
     * When the flow state is non-zero, each loop below stops after its first element, and the
     * level loop also toggles ApplicationManagerImpl's flow flag.
     */
    fun toJSON(pending: ApplicationPendingActions? = null): ApplicationManagerModelLocalEntryModel {
        val state = getFlowState()
        val quality = myRemoteFilter.quality()

        val qualityFilter = quality?.order ?: 0

        val levels = mutableListOf<ToolUpdateQualityLevel>()

        // Levels ascend by order. A level is checked when its order equals the filter's quality
        // order, which is 0 when the filter has no quality.
        for (level in myQualityLevels.keys.toSet().toList().sorted()) {
            val levelQuality = myQualityLevels[level]!!
            val checked = qualityFilter == level

            val valueModel = levelQuality.toModel()

            // Each level carries a copy of the filter switched to that quality, serialised into
            // the settings JSON so that choosing the level can store it directly.
            val updateFilter = LocalApplicationsFilter(myRemoteFilter)
            updateFilter.updateQuality(levelQuality)

            val filterRepresentation = mySettings?.let(updateFilter::updateFilterSettingsJSON)

            levels.add(ToolUpdateQualityLevel(checked, valueModel, levelQuality, filterRepresentation))
            if (state != 0) {
                ApplicationManagerImpl.setFlowFlag(!ApplicationManagerImpl.getFlowFlag())
                break
            }
        }

        val updateQuality = ToolUpdateQuality(quality, levels)


        val patchVersionChecker = myRemoteFilter.majorVersion() != null

        // The version toggle works the same way, on a copy, so myRemoteFilter itself stays
        // unchanged.
        val patchVersionFilter = LocalApplicationsFilter(myRemoteFilter)
        patchVersionFilter.toggleVersionFilter(myRootFeedItem!!.feedItem.majorVersion)

        val updateVersion = ToolUpdateVersion(
                patchVersionChecker,
                mySettings?.let(patchVersionFilter::updateFilterSettingsJSON))

        val updateFilter = ToolUpdateFilter(updateQuality, updateVersion)

        val openItems = mutableListOf<ToolOpenItem>()
        var defaultOpenItem: ToolOpenItem? = null
        val externalInstallPlaceEntries = mutableMapOf<String, ToolOpenItem>()

        for ((keyIndex, openItem) in getOpenItems().withIndex()) {
            val feedItemJSON = openItem.feedItem.toJson()
            val isExternal = feedItemJSON[decodedStrings[13]].toBool()
            val externalPlace = openItem.feedItem.toJson()[decodedStrings[14]].asString()

            val item = ToolOpenItem(
                    decodedStrings[24] + keyIndex,
                    isExternal,
                    openItem.channel.channelId,
                    openItem.installDir,
                    ToolOpenItem.fromFeedItem(openItem.feedItem))
            openItems.add(item)

            // The default open item is the first one that is not external.
            if (!isExternal && defaultOpenItem == null) {
                defaultOpenItem = item
            }

            // Items sharing an external place overwrite each other, so the last one wins.
            if (externalPlace != "") {
                externalInstallPlaceEntries[externalPlace] = item
            }
            if (state != 0) {
                break
            }
        }

        val skippedUpdates = ArrayList<SkippedUpdateInfo>(mySkippedUpdateItems.size)
        for (skippedItem in mySkippedUpdateItems) {
            skippedUpdates.add(SkippedUpdateInfo(skippedItem.version, skippedItem.build))
            if (state != 0) {
                break
            }
        }

        return ApplicationManagerModelLocalEntryModel(
                ApplicationManagerModelRemoteFeedItem.fromFeedItem(myRootFeedItem!!.feedItem),
                !isInstalling,
                pending?.isUnderProgress(myRootFeedItem!!),
                myRootFeedItem!!.installDir.presentablePath,
                myRootFeedItem!!.installDir,
                isDetected,
                isLegacy,
                mySettingsModel,
                if (myIsTheOnlyOfItsType) {
                    false
                } else {
                    // With same-type siblings, the flag is set when the filter's quality differs
                    // from the root item's own quality order.
                    qualityFilter != myRootFeedItem!!.feedItem.qualityOrder()
                },
                myRootFeedItem!!.canBeUninstalled(),
                if (myPromoteUninstall) {
                    myRootFeedItem!!.canBeUninstalled()
                } else {
                    false
                },
                mySettings,
                channelId,
                LicenseInfo(),
                myInstantRollback?.let {
                    InstallItemInfo(it.feedItem, it.feedItem.downloadSize)
                },
                generateInstallItem(getDefaultUpdateItem()),
                generateInstallItem(getDefaultUpdateItem(true, true)),
                myDowngrade,
                skippedUpdates,
                updateFilter,
                if (openItems.size > 1) {
                    null
                } else {
                    defaultOpenItem
                },
                if (openItems.size > 1) {
                    openItems
                } else {
                    listOf()
                },
                externalInstallPlaceEntries
        )
    }

    /**
     * Entries are matched by the root item's install directory.
     */
    fun matchesJSON(entry: JsonObject): Boolean = (myRootFeedItem!!.installDir ==
            entry[decodedStrings[17]].asString())

    /**
     * Equality and hash are both computed by building the full toJSON model, so they are costly.
     * They also change whenever the entry's state changes, so a mutated entry is lost from
     * hash-based collections.
     */
    override fun equals(other: Any?): Boolean {
        return other is ApplicationManagerModelLocalEntry
                && toJSON(null) == other.toJSON(null)
    }

    override fun hashCode(): Int {
        return toJSON(null).hashCode()
    }

    /**
     * A null subitem means the root item; otherwise this returns the first open item with the same
     * type and build, or null when none matches.
     */
    fun findActivateItem(subitem: ToolOpenItem.FeedItem?): LocalFeedItem? {
        if (subitem == null) {
            return myRootFeedItem
        }

        for (item in getOpenItems()) {
            if (item.feedItem.applicationType == subitem.applicationType &&
                item.feedItem.build == subitem.build) {
                return item
            }
        }

        return null
    }
}
