package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings

/** The directory that holds the installed tools (and their downloads): the user's choice, else the app data directory. */
fun getApplicationInstallDirectory(settings: SelfSettings): String =
    settings.install_location?.ifEmpty { null } ?: StandardPaths.appLocalDataLocation

fun setApplicationInstallDirectory(settings: SelfSettings, directory: String): SelfSettings =
    settings.copy(install_location = directory)
