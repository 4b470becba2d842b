package com.jetbrains.toolbox.analytics

/** Kinds of in-app notifications, for the statistics of what was shown. */
enum class Notification {
    IncompatibleUpdate,
    UpdateError,
    UntrustedCertificate,
    UninstallFeedback,
    EditProxySettings,
    CloseIDEs,
}
