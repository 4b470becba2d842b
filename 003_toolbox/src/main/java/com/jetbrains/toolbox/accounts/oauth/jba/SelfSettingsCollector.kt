package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sets the primary account to the known account whose id is marked as active in the settings.
 */
class SelfSettingsCollector(private val provider: JetBrainsAccountProviderImpl) :
  FlowCollector<SelfSettings> {
  override suspend fun emit(selfSettings: SelfSettings) {
    provider._primaryAccount.value = provider._accounts.value.firstOrNull {
      it.id == selfSettings.jba.active
    }
  }
}
