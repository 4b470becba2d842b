/*
 * Holds one application entry from a remote feed in model form, with most values copied unchanged
 * and a few converted. fromFeedItem builds it from a RemoteFeedItem: the description and home URL
 * go through l10nMaybe with their translated counterparts, launched becomes an Instant, and
 * quality and the product overview are mapped with toModel.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.i18n.l10nMaybe
import java.time.Instant

/**
 * As a data class, equals, hashCode and copy cover only these constructor properties, so
 * nameAndVersion plays no part in equality.
 */
data class ApplicationManagerModelRemoteFeedItem(

    val applicationType: String,

    val name: String,

    val vendor: Vendor? = null,

    val description: String = "",

    val orderValue: Int = 0,

    val expires: String = "",

    val released: String = "",

    val launched: Instant? = null,

    val iconUrl: String = "",

    val homeUrl: String = "",

    val version: String,

    val majorVersion: ApplicationMajorVersion,

    val build: String,

    val quality: ApplicationManagerModelApplicationQuality,

    val whatsNew: WhatsNew? = null,

    val licensing: RemoteFeedItemLicensing? = null,

    val licenseAgreement: LicenseAgreement? = null,

    val `package`: ApplicationPackage,

    val intelliJPlatform: IntelliJPlatformData? = null,

    val resharper: ReSharperData? = null,

    val productOverview: ApplicationManagerModelProductOverview? = null,
) {
    /**
     * Rebuilt on every read, so it follows the current values: a name of "Editor" with version
     * "2.3" gives "Editor 2.3".
     */
    val nameAndVersion: String
        get() = "$name $version"

    companion object {
        /**
         * An empty launched string yields null rather than reaching parseFreshnessDate, and a null
         * productOverview stays null through the safe call.
         */
        fun fromFeedItem(item: RemoteFeedItem): ApplicationManagerModelRemoteFeedItem {
            return ApplicationManagerModelRemoteFeedItem(
                applicationType = item.applicationType,
                name = item.name,
                vendor = item.vendor,
                description = item.description.l10nMaybe(item.descriptionTranslated),
                orderValue = item.orderValue,
                expires = item.expires,
                released = item.released,
                launched = if (item.launched.isEmpty()) null else FreshnessPeriod.parseFreshnessDate(item.launched),
                iconUrl = item.iconUrl,
                homeUrl = item.homeUrl.l10nMaybe(item.homeUrlTranslated),
                version = item.version,
                majorVersion = item.majorVersion,
                build = item.build,
                quality = item.quality.toModel(),
                whatsNew = item.whatsNew,
                licensing = item.licensing,
                licenseAgreement = item.licenseAgreement,
                `package` = item.`package`,
                intelliJPlatform = item.intelliJPlatform,
                resharper = item.resharper,
                productOverview = (item.productOverview?.toModel())
            )
        }
    }
}
