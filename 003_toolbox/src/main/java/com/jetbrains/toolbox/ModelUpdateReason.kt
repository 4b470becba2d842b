package com.jetbrains.toolbox

/** Why the application model was rebuilt (passed to ApplicationManager.onModelUpdated listeners). */
enum class ModelUpdateReason {
  ACCOUNT_SETTINGS_CHANGED,
  CHANNEL_SETTINGS_UPDATED,
  CONFIG_CHANGED,
  IDE_ACTIVATED,
  INSTALL_VIA_LINK,
  LOCAL_FEED_UPDATED,
  LOGGED_IN,
  REMOTE_FEED_UPDATED,
  SCHEDULED_UPDATE,
  USER_REQUEST,
  WINDOW_SHOWN,
}
