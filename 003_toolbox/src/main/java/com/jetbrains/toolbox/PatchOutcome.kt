package com.jetbrains.toolbox

/** How patching an installed build to a newer one ended (see [InstallResult]). */
enum class PatchOutcome { NO_PATCHES, SUCCEEDED, FAILED_DOWNLOAD, FAILED }
