package com.jetbrains.toolbox

/** How long an in-app notification (snackbar) stays shown. */
enum class InAppNotificationDuration {
    Short,
    Long,
    Indefinite,
}
