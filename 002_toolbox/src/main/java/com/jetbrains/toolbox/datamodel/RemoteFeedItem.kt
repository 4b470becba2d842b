/*
 * Models one application entry from a remote JSON feed. Serialization maps snake_case keys onto
 * Kotlin names and fills defaults for absent optional keys, so only id, name, version, build and
 * package must be present. Getters build display strings, parse release and expiry dates and route
 * download details from the package object to the DownloadableItem contract. The companion holds
 * comparators for ordering lists of entries and one static string-array slot with several
 * accessors.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * The required constructor parameters without defaults make decoding fail when their keys are
 * missing.
 */
@Serializable
data class RemoteFeedItem(
  @SerialName("id") val applicationType: String,
  val name: String,
  val supersedes: List<SupersededApplication> = emptyList(),
  val vendor: Vendor? = null,
  val description: String = "",
  @SerialName("description_i18n")
  val descriptionTranslated: Map<String, String> = emptyMap(),
  @SerialName("order_value") val orderValue: Int = 0,
  val expires: String = "",
  val released: String = "",
  val launched: String = "",
  @SerialName("icon_url") val iconUrl: String = "",
  @SerialName("home_url") val homeUrl: String = "",
  @SerialName("home_url_i18n")
  val homeUrlTranslated: Map<String, String> = emptyMap(),
  val version: String,
  @SerialName("major_version")
  val majorVersion: ApplicationMajorVersion = ApplicationMajorVersion.MAX,
  val build: String,
  val quality: ApplicationQuality = ApplicationQuality.default,
  @SerialName("whats_new") val whatsNew: WhatsNew? = null,
  @SerialName("supported_languages")
  val languages: List<SupportedLanguage> = emptyList(),
  val licensing: RemoteFeedItemLicensing? = null,
  @SerialName("license_agreement")
  val licenseAgreement: LicenseAgreement? = null,
  val `package`: ApplicationPackage,
  @SerialName("post_install")
  val afterInstall: AdditionalInstallAction? = null,
  @SerialName("before_uninstall")
  val beforeUninstall: AdditionalInstallAction? = null,
  val uninstall: UninstallOptions? = null,
  val activation: Activation? = null,
  @SerialName("intellij_platform")
  val intelliJPlatform: IntelliJPlatformData? = null,
  val resharper: ReSharperData? = null,
  @SerialName("product_overview")
  val productOverview: ProductOverview? = null,
) : DownloadableItem {
  // All five accessors below read or write the same flowMarker field, so a write through any
  // setter is seen by every getter; access is unsynchronized.
  companion object {
    // Control-flow marker shared by i18n, interop and util (null unless one of them sets it)
    private var flowMarker: Array<String?>? = null

    @JvmStatic
    fun pendingValue(): Array<String?>? = flowMarker

    @JvmStatic
    fun pendingValue(value: Array<String?>?) {
      flowMarker = value
    }

    @JvmStatic
    fun flowMarkers(): Array<String?>? = flowMarker

    @JvmStatic
    fun flowMarkers(value: Array<String?>?) {
      flowMarker = value
    }

    @JvmStatic
    fun setStrings(value: Array<String?>?) {
      flowMarker = value
    }

    // Most recent versions go first
    val compareByVersion: Comparator<RemoteFeedItem> =
      Comparator { left, right ->
        if (left.majorVersion == right.majorVersion) Version(right.build).compareTo(Version(left.build))
        else right.majorVersion.compareTo(left.majorVersion)
      }
    /**
     * A higher quality order sorts first; only when the two quality orders are equal does the
     * result come from compareByVersion.
     */
    val compareByQualityAndVersion: Comparator<RemoteFeedItem> =
      Comparator { left, right ->
        val leftQuality = left.qualityOrder()
        val rightQuality = right.qualityOrder()
        if (leftQuality == rightQuality) compareByVersion.compare(right, left) else rightQuality.compareTo(leftQuality)
      }
    /**
     * Names sort ascending; entries with the same name then fall back to the same major-version
     * and build rules as compareByVersion, so a higher build comes first within one name.
     */
    val compareByNameAndVersion: Comparator<RemoteFeedItem> =
      Comparator { left, right ->
        if (left.name != right.name) left.name.compareTo(right.name)
        else if (left.majorVersion == right.majorVersion) Version(right.build).compareTo(Version(left.build))
        else right.majorVersion.compareTo(left.majorVersion)
      }
  }

  val presentableFullName: String
    get() = name
  val presentableDescription: String
    get() = description
  val presentableFullNameAndVersion: String
    get() = "$name $version"
  val presentableFullNameAndVersionAndBuild: String
    get() = "$name $version (Build $build"

  // Returns only the ids of superseded applications, in feed order.
  val supersededTypes: List<String>
    get() = supersedes.map { it.id }

  // A missing licensing block passes null to parse, which throws and yields null. The failure is
  // logged only when licensing is marked required.
  val majorReleaseDate: LocalDate?
    get() = try {
      LocalDate.parse(licensing?.releaseDate, DateTimeFormatter.ISO_DATE)
    } catch (e: Throwable) {
      if (licensing?.required == true) {
        Logger.debug("Could not determine major version release date of $presentableFullNameAndVersionAndBuild: $e")
      }
      null
    }

  // Falls back to the home page when licensing has no buy URL or is absent.
  val buyURL: String
    get() = licensing?.buyUrl ?: homeUrl

  val postInstallSteps: List<AdditionalInstallStep>
    get() = afterInstall?.steps.orEmpty()

  val beforeUninstallSteps: List<AdditionalInstallStep>
    get() = beforeUninstall?.steps.orEmpty()

  // The parsed local date-time is given the current system offset, so the resulting Instant
  // depends on the machine's zone. An empty or malformed expires value gives null.
  val expirationDate: Instant?
    get() = try {
      LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(expires))
        .toInstant(OffsetDateTime.now().offset)
    } catch (e: Throwable) {
      null
    }

  // Download metadata always comes from the package object rather than from the entry itself.
  override val checksums: List<RemoteChecksum>
    get() = `package`.checksums

  override val downloadUrl
    get() = `package`.url

  override val downloadSize
    get() = `package`.size

  override val auth
    get() = `package`.auth

  // The check and its error log run only when isOnline is false, so an online entry never logs.
  // Blank type or version makes the entry invalid.
  fun isValid() = isOnline() || (applicationType != "" && version != "" && `package`.isValid()).also {
    if (!it) {
      Logger.error("Application is not installable: $applicationType $version ${`package`.isValid()}")
    }
  }

  // True only for one specific application type with an empty version and a Zip package.
  fun isOnline() = applicationType == "jetbrains-toolbox" && version.isEmpty() && `package`.type == ApplicationPackageType.Zip

  fun qualityOrder() = quality.order
  fun versionOrder() = majorVersion.order

  // Identity is the application type plus build; name, version and quality are ignored.
  fun isEqualByID(item: RemoteFeedItem): Boolean {
    return applicationType == item.applicationType && build == item.build
  }

  // Encodes through jsonx, and the result is cast to JsonObject.
  fun toJson(): JsonObject = jsonx.encodeToJsonElement(serializer(), this) as JsonObject

  override fun toString(): String {
    return "i: $presentableFullNameAndVersionAndBuild"
  }
}
