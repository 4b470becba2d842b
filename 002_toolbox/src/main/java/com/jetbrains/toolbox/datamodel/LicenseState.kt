package com.jetbrains.toolbox.datamodel

/** Licence status of a tool. */
enum class LicenseState {
    UNKNOWN,
    NOT_REQUIRED,
    NO_LICENSE,
    IS_FALLBACK,
    EXPIRED,
}
