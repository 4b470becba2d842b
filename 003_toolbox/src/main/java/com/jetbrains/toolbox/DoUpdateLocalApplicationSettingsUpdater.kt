/*
 * Copies a local applications filter and the global update-all-automatically preference into the
 * ChannelSettings given to invoke.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class DoUpdateLocalApplicationSettingsUpdater(
  private val filter: LocalApplicationsFilter,
  private val applicationManager: ApplicationManagerImpl
) :
  Function1<ChannelSettings, Unit> {
  override fun invoke(settings: ChannelSettings) {
    settings.filter = filter.toFilterInSettings()

    // The preference is read at each call, so the current setting is used.
    settings.installAutomatically = applicationManager.settingsManager.settings.value.tools.updateAllAutomatically
  }
}
