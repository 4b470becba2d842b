package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.PrimaryAccountData
import org.tinylog.kotlin.Logger

/** Hands the primary account to the IntelliJ-based tools through the user's preferences ([PrimaryAccountData]). */
class IntellijPreferenceManager {
  fun setIntelliJUserId(userId: String, idToken: String) {
    try {
      PrimaryAccountData.accountEntry().write(userId)
      PrimaryAccountData.tokenEntry().write(idToken)
    } catch (e: Exception) {
      Logger.warn(e) { "Unable to store the account for the tools: ${e.message}" }
    }
  }
}
