/*
 * Gathers the remote feed items of one application type, starting from a root item, together with
 * patch sequences per build, a license state, a fallback date and the installed builds.
 * includeRemoteItem rejects items of any other type. sortItems then promotes the best item by
 * quality and version to root and orders the list by version. setPatches only sees the items
 * present when it runs, so it belongs after they are added. toJSON builds the model used for
 * output and also for equals and hashCode.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.isValid
import java.time.Instant

class ApplicationManagerModelRemoteEntry(rootFeedItem: RemoteFeedItem) {
  private val myApplicationType: String
  private var myRootItem: RemoteFeedItem
  private val myAllRemoteItems: MutableList<RemoteFeedItem> = ArrayList()
  /**
   * Keyed by build; a later sequence for the same build replaces the earlier one.
   */
  private val myPatches = LinkedHashMap<String, InstallPatchSequence>()
  private var myLicenseState: LicenseState = LicenseState.UNKNOWN
  private var myFallbackDate: Instant = Instant.EPOCH
  private val myInstalledBuilds: MutableSet<String> = LinkedHashSet()
  
  init {
    this.myApplicationType = rootFeedItem.applicationType
    this.myRootItem = rootFeedItem
    this.includeRemoteItem(rootFeedItem)
  }
  
  val licenseState: LicenseState
    get() = myLicenseState
  
  val rootItem: RemoteFeedItem get() {
    return myRootItem
  }
  
  val applicationType: String get() {
    return myApplicationType
  }
  
  val remoteItems: List<RemoteFeedItem> get() {
    return myAllRemoteItems
  }
  
  fun includeRemoteItem(feedItem: RemoteFeedItem): Boolean {
    if (myApplicationType != feedItem.applicationType) {
      return false
    }
    myAllRemoteItems.add(feedItem)
    return true
  }
  
  fun markInstalledBuild(build: String) {
    myInstalledBuilds.add(build)
  }
  
  fun setPatches(patchesGraph: ApplicationPackagePatchesGraph) {
    for (remoteItem in myAllRemoteItems) {
      val sequence = patchesGraph.select(remoteItem)
      if (sequence != null) {
        myPatches[remoteItem.build] = sequence
      }
    }
  }
  
  /**
   * With no arguments, the state is NO_LICENSE when the root item requires licensing and
   * NOT_REQUIRED otherwise. The fallback date is stored only if it is valid, so an invalid one
   * leaves the previous date in place.
   */
  fun addLicenseRestrictions(licenseState: LicenseState = if (myRootItem.licensing?.required == true) LicenseState.NO_LICENSE else LicenseState.NOT_REQUIRED, fallback: Instant = Instant.EPOCH) {
    this.myLicenseState = licenseState
    if (fallback.isValid()) {
      myFallbackDate = fallback
    }
  }
  
  fun sortItems() {
    // The new root is the maximum by quality and version, which can differ from the item passed to
    // the constructor.
    val newRoot = myAllRemoteItems.maxWithOrNull(RemoteFeedItem.compareByQualityAndVersion) ?: return
    myRootItem = newRoot
    myAllRemoteItems.sortWith(RemoteFeedItem.compareByVersion)
  }
  
  fun findInstallItem(targetChannel: LocalChannel?, applicationType: String, build: String): InstallItem? {
    // Returns null when no item has this type and build; if several match, the first one wins.
    return myAllRemoteItems.firstOrNull { item -> item.applicationType == applicationType && item.build == build }?.let { item -> findInstallItem(targetChannel, item) }
  }
  
  fun findInstallItem(targetChannel: LocalChannel?, feedItem: RemoteFeedItem): InstallItem {
    // The patch sequence is null for builds that setPatches found no sequence for.
    return InstallItem(targetChannel, feedItem, myPatches[feedItem.build])
  }
  
  fun findReinstallItem(build: String): RemoteFeedItem? {
    var result: RemoteFeedItem? = null
    for (item in myAllRemoteItems) {
      // Only items whose build is at least the given one qualify. A qualifying item replaces the
      // pick when there is none yet, when the pick is invalid, or when the pick's quality order is
      // higher. On a tie the earlier item stays.
      if ((result == null || !result.isValid() || result.qualityOrder() > item.qualityOrder()) && Version(build) <= Version(item.build)) {
        result = item
      }
    }
    // If the best pick is exactly the requested build, the result is null.
    return if (result?.build == build) null else result
  }
  
  fun toJSON(): ApplicationManagerModelRemoteEntryModel {
    val root = ApplicationManagerModelRemoteFeedItem.fromFeedItem(myRootItem)
    val online = myRootItem.isOnline()
    val fullName = myRootItem.presentableFullName
    val remoteItems = myAllRemoteItems.toList()
    val installedBuilds = myInstalledBuilds.toList()
    // The item with the lowest quality order becomes the open item; the root is used only when the
    // list is empty.
    val selectedItem = remoteItems.minByOrNull { item -> item.quality.order }
    val openItem = ToolOpenItem.fromFeedItem(selectedItem ?: myRootItem)
    val license = LicenseInfo()
    return ApplicationManagerModelRemoteEntryModel(root, false, online, fullName, remoteItems, installedBuilds, openItem, license)
  }
  
  override fun equals(other: Any?): Boolean {
    if (other !is ApplicationManagerModelRemoteEntry) return false
    // Equality compares the built models, so each call builds two full snapshots.
    return this.toJSON() == other.toJSON()
  }
  
  override fun hashCode(): Int {
    return this.toJSON().hashCode()
  }
  
  companion object {
    // Orders by the root item's order value, then by name and version
    val compareForFeed: Comparator<ApplicationManagerModelRemoteEntry> = Comparator { o1, o2 ->
      val result = o1.rootItem.orderValue - o2.rootItem.orderValue
      if (result == 0) {
        RemoteFeedItem.compareByNameAndVersion.compare(o1.rootItem, o2.rootItem)
      } else result
    }
  }
}
