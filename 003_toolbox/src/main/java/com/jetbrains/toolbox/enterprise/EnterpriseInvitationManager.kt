package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Slot

/** Reads the enterprise configurations that invitation links propose. */
interface EnterpriseInvitationManager {
  /** Fires with each validated configuration an invitation proposes, for the user to accept. */
  val candidateUserConfig: Slot<ToolboxEnterpriseMachineConfigSuggestion>
}
