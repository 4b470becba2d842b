/*
 * Writes a filter and an automatic-install flag, both fixed at construction, into the
 * ChannelSettings passed to invoke.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

private class InitChannelSettingsUpdater(private val filter: LocalApplicationsFilter, private val installAutomatically: Boolean) :
  Function1<ChannelSettings, Unit> {
  override fun invoke(settings: ChannelSettings) {
    settings.filter = filter.toFilterInSettings()

    settings.installAutomatically = installAutomatically
  }
}
