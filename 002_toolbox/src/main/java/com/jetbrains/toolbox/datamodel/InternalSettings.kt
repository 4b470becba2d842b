/*
 * Holds internal-mode settings as one serializable record whose fields map to snake_case keys
 * through SerialName or their own names; because every field has a default, a missing key decodes
 * to that default instead of failing.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Duration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nullable Booleans leave room for an unset null apart from true or false, and both durations
 * are plain Long milliseconds taken from Duration, giving 60000 for one minute and 2592000000 for
 * thirty days.
 */
@Serializable
data class InternalSettings(
  var enabled: Boolean = false,
  var debug_extension_id: Map<String, String> = emptyMap(),
  @SerialName("build_for_installed")
  var showInstalledBuild: Boolean = false,
  @SerialName("build_for_manually_installed")
  var showManuallyInstalledBuild: Boolean = false,
  var jetbrains_account: InternalJetBrainsAccountSettings? = null,
  var space_account: SpaceAccountSettings? = null,
  @SerialName("force_use_cdn")
  var forceUseCdnInternal: Boolean? = null,
  @SerialName("force_use_internal_feed")
  var forceUseFeedInternal: Boolean? = null,
  @SerialName("graphics_api")
  var graphicsApi: GraphicsApi = GraphicsApi.Default,
  @SerialName("intellij_notifications")
  var intelliJNotifications: Boolean? = null,
  /** Set and cleared through the application's internal-mode link. */
  @SerialName("internal_source_enabled")
  val internalSourceEnabled: Boolean = false,
  /**
   * timeout in milliseconds to re-use an already opened window
   */
  @SerialName("reuse_window_timeout_ms")
  val reuseWindowTimeoutMillis: Long = Duration.ofMinutes(1).toMillis(),
  /**
   * grace period for leftovers, in milliseconds
   */
  @SerialName("leftover_grace_duration")
  val leftoverGracePeriodDuration: Long = Duration.ofDays(30).toMillis(),
)
