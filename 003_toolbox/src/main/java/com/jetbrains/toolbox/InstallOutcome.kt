package com.jetbrains.toolbox

/** How the install of a remote item ended (see [InstallResult]). */
enum class InstallOutcome { SUCCEEDED, ALREADY_HERE, FAILED }
