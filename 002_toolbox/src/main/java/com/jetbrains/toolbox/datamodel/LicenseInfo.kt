package com.jetbrains.toolbox.datamodel

/** Licence information of an entry of the model. */
data class LicenseInfo(val status: LicenseState = LicenseState.UNKNOWN)
